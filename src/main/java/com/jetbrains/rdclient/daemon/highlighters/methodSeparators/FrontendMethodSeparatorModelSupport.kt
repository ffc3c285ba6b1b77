/*
 * Supports method-separator highlighter models on the frontend. createHandler builds a handler
 * around the application's EditorColorsManager. That handler accepts only
 * MethodSeparatorHighlighterModel and turns each such model into a line separator on its
 * RangeHighlighter. It compares through the shared model-agnostic comparator and rebuilds the
 * model at new offsets on move, with placement translated by the fromModel extension.
 */
package com.jetbrains.rdclient.daemon.highlighters.methodSeparators

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.MethodSeparatorHighlighterModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

class FrontendMethodSeparatorModelSupport : IProtocolHighlighterModelSupport {
  override fun createHandler(
    lifetime: Lifetime,
    project: Project?,
    session: ClientAppSession,
    markupModel: RdMarkupModel,
    document: Document
  ): IProtocolHighlighterModelHandler =
    FrontendMethodSeparatorModelHandler(EditorColorsManager.getInstance())

  class FrontendMethodSeparatorModelHandler(private val colorsManager: EditorColorsManager) : IProtocolHighlighterModelHandler {
    override fun accept(model: HighlighterModel) =
      model is MethodSeparatorHighlighterModel

    override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
      // The color is read from the global scheme at the moment the highlighter is initialized and
      // stored as a value, so a later scheme change does not recolor highlighters already set up
      // here.
      highlighter.lineSeparatorColor = colorsManager.globalScheme.getColor(CodeInsightColors.METHOD_SEPARATORS_COLOR)
      // The cast assumes accept already approved the model; TOP or BOTTOM becomes the matching
      // platform placement.
      highlighter.lineSeparatorPlacement = (model as MethodSeparatorHighlighterModel).placement.fromModel()
    }

    override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
      return HighlighterModelAgnosticComparator.compare(model, highlighter)
    }

    override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
      with(model as MethodSeparatorHighlighterModel) {
        // Placement leads this constructor's argument list, ahead of the fields shared by all
        // highlighter models, and the new offsets come last.
        return MethodSeparatorHighlighterModel(
          placement,
          layer,
          // the moved separator is never an exact range
          false,
          documentVersion,
          isGreedyToLeft,
          isGreedyToRight,
          isThinErrorStripeMark,
          textToHighlight,
          textAttributesKey,
          id,
          properties,
          startOffset,
          endOffset)
      }
    }
  }
}
