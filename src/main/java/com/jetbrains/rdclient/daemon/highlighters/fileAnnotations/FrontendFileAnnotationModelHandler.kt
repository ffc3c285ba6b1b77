/*
 * Handles FileAnnotationHighlighterModel protocol models for frontend markup. It claims only that
 * model type, copies the model's description and type onto the range highlighter, checks whether
 * an existing highlighter still matches a model, and rebuilds the model at new offsets. The casts
 * in initialize, compare and move assume accept returned true for the model; any other model type
 * throws ClassCastException.
 */
package com.jetbrains.rdclient.daemon.highlighters.fileAnnotations

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.FileAnnotationHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

class FrontendFileAnnotationModelHandler : IProtocolHighlighterModelHandler {
  companion object {
    private val LOG = Logger.getInstance(FrontendFileAnnotationModelHandler::class.java)
  }

  override fun accept(model: HighlighterModel): Boolean {
    return model is FileAnnotationHighlighterModel
  }

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    model as FileAnnotationHighlighterModel

    // Existing info is updated in place rather than replaced, so its component reference survives
    // and the banner adapter can still remove that banner later.
    val fileAnnotationInfo = highlighter.fileAnnotation
    if (fileAnnotationInfo != null) {
      fileAnnotationInfo.description = model.description
      fileAnnotationInfo.type = model.type
      return
    }
    highlighter.fileAnnotation = FileAnnotationInfo(model)
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    model as FileAnnotationHighlighterModel
    // A highlighter with no annotation info yields null here, which never equals the model's
    // description, so it is reported as not matching.
    return model.description == highlighter.fileAnnotation?.description
           && model.type == highlighter.fileAnnotation?.type
           && HighlighterModelAgnosticComparator.compare(model, highlighter)
  }

  /**
   * Copies every field unchanged except the offsets. For example, moving a model to 10 and 20
   * gives the same annotation spanning 10..20.
   */
  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as FileAnnotationHighlighterModel
    return FileAnnotationHighlighterModel(model.description,
                                          model.type,
                                          model.layer,
                                          model.isExactRange,
                                          model.documentVersion,
                                          model.isGreedyToLeft,
                                          model.isGreedyToRight,
                                          model.isThinErrorStripeMark,
                                          model.textToHighlight,
                                          model.textAttributesKey,
                                          model.id,
                                          model.properties,
                                          startOffset,
                                          endOffset)
  }
}
