/*
 * Handles DocRenderFoldingModel highlighters sent over the protocol. initialize attaches a
 * DocRenderInfo to the highlighter, which FrontendDocRenderFoldingModelAdapter later turns into a
 * fold region. compare matches a model to an existing highlighter, and move rebuilds the model at
 * new offsets. The gutter-mark models and tooltip provider are only passed on to createRenderer.
 */
package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.DocRenderFoldingModel
import com.jetbrains.rd.ide.model.GutterMarkActionModel
import com.jetbrains.rd.ide.model.GutterMarkDnDModel
import com.jetbrains.rd.ide.model.GutterMarkHoverModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.highlighters.gutterMarks.createRenderer
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

internal class FrontendDocRenderFoldingModelHandler(
    private val gutterMarkActionModel: GutterMarkActionModel,
    private val gutterMarkHoverModel: GutterMarkHoverModel,
    private val tooltipProvider: FrontendTooltipProvider,
    private val dndModel: GutterMarkDnDModel) : IProtocolHighlighterModelHandler {

  override fun accept(model: HighlighterModel) = model is DocRenderFoldingModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    val m = model as DocRenderFoldingModel
    // The renderer is null when the model has no gutter mark.
    val renderer = m.gutterMarkRenderer?.let { createRenderer(it, m.id, highlighter, gutterMarkActionModel, gutterMarkHoverModel, tooltipProvider, dndModel) }
    // A repeat call keeps the existing info, with its region, text and id, and swaps only the
    // gutter renderer.
    if (highlighter.docRenderInfo != null) {
      highlighter.docRenderInfo?.gutterRenderer = renderer
    } else {
      highlighter.docRenderInfo = DocRenderInfo(m, renderer)
    }
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    if (model !is DocRenderFoldingModel) return false
    return HighlighterModelAgnosticComparator.compare(model, highlighter)
  }

  /**
   * Copies every field except the offsets, which are passed last. For example, moving to (10, 25)
   * yields the same model spanning offsets 10 to 25.
   */
  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as DocRenderFoldingModel
    return DocRenderFoldingModel(
      model.textToRender,
      model.ownerId,
      model.gutterMarkRenderer,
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
