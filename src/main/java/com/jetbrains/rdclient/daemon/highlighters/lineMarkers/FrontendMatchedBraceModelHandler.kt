/*
 * Handles matched-brace line markers from the protocol: it claims MatchedBraceLineMarkerModel
 * values, draws them with the brace-highlighting line marker renderer and keeps them out of diff
 * editors. Moving a highlighter rebuilds the model with the same fields at the new offsets.
 */
package com.jetbrains.rdclient.daemon.highlighters.lineMarkers

import com.intellij.codeInsight.highlighting.BraceHighlightingHandler
import com.intellij.openapi.editor.markup.MarkupEditorFilterFactory
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.MatchedBraceLineMarkerModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

internal class FrontendMatchedBraceModelHandler : IProtocolHighlighterModelHandler {

  override fun accept(model: HighlighterModel): Boolean {
    return model is MatchedBraceLineMarkerModel
  }

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    // The cast throws ClassCastException for any other model, so callers must check accept first.
    // None of the model's fields are read here.
    model as MatchedBraceLineMarkerModel
    val rightArrow = true
    highlighter.lineMarkerRenderer = BraceHighlightingHandler.createLineMarkerRenderer(rightArrow)
    // The not-diff filter stops the marker from showing in diff editors.
    highlighter.editorFilter = MarkupEditorFilterFactory.createIsNotDiffFilter()
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter) =
    HighlighterModelAgnosticComparator.compare(model, highlighter)

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as MatchedBraceLineMarkerModel
    // Every field is copied except the offsets and the second argument, which is always false
    // here, as it is in the line marker handler.
    return MatchedBraceLineMarkerModel(model.layer,
                                       false,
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
