/*
 * Sets up and maintains range highlighters for DocRenderHighlighterModel values sent from the
 * backend. accept selects those models. initialize attaches a hidden gutter mark renderer when the
 * model carries one. compare matches an existing highlighter against a model, and move copies a
 * model with a new range. The gutter action, hover, tooltip and drag-and-drop models passed to the
 * constructor are shared by every renderer this handler creates.
 */
package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.openapi.editor.markup.MarkupEditorFilterFactory
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.DocRenderHighlighterModel
import com.jetbrains.rd.ide.model.GutterMarkActionModel
import com.jetbrains.rd.ide.model.GutterMarkDnDModel
import com.jetbrains.rd.ide.model.GutterMarkHoverModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.highlighters.gutterMarks.createRenderer
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

internal class FrontendDocRenderHighlighterModelHandler(private val gutterMarkActionModel: GutterMarkActionModel,
                                                        private val gutterMarkHoverModel: GutterMarkHoverModel,
                                                        private val tooltipProvider: FrontendTooltipProvider,
                                                        private val dndModel: GutterMarkDnDModel) : IProtocolHighlighterModelHandler {
  override fun accept(model: HighlighterModel): Boolean = model is DocRenderHighlighterModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    // This cast throws ClassCastException for any other model type, so callers must pass only
    // models for which accept returned true.
    model as DocRenderHighlighterModel
    // The gutter mark starts hidden and is not shown in diff editors.
    val renderer = model.gutterMarkRenderer?.let { markRenderer ->
      createRenderer(markRenderer, model.id, highlighter, gutterMarkActionModel, gutterMarkHoverModel, tooltipProvider,
                     dndModel).also {
        highlighter.editorFilter = MarkupEditorFilterFactory.createIsNotDiffFilter()
        it.setVisible(false)
      }
    }

    // The renderer is assigned even when it is null, so a model without a gutterMarkRenderer
    // leaves the highlighter with no gutter icon.
    highlighter.gutterIconRenderer = renderer
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    // The type check comes first, so other model kinds return false and never reach the
    // type-agnostic comparator.
    return model is DocRenderHighlighterModel && HighlighterModelAgnosticComparator.compare(model, highlighter)
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    // The cast rule from initialize applies here too.
    model as DocRenderHighlighterModel
    return with(model) {
      // Every field except the range is copied unchanged, including documentVersion, id and
      // properties. For example, moving a model at 10..20 to 15..25 yields the same model with
      // startOffset 15 and endOffset 25.
      DocRenderHighlighterModel(gutterMarkRenderer, layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isThinErrorStripeMark,
                                textToHighlight, textAttributesKey, id, properties, startOffset, endOffset)
    }
  }
}
