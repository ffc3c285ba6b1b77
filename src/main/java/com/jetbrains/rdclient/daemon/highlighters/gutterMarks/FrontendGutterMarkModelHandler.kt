package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.GutterMarkActionModel
import com.jetbrains.rd.ide.model.GutterMarkDnDModel
import com.jetbrains.rd.ide.model.GutterMarkHighlighterModel
import com.jetbrains.rd.ide.model.GutterMarkHoverModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rd.platform.daemon.toTextAttributes
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

/**
 * Builds gutter marks from GutterMarkHighlighterModel; every method after accept casts the model
 * and throws ClassCastException for any other type.
 */
class FrontendGutterMarkModelHandler(
  private val gutterMarkActionModel: GutterMarkActionModel,
  private val gutterMarkHoverModel: GutterMarkHoverModel,
  private val tooltipProvider: FrontendTooltipProvider,
  private val dndModel: GutterMarkDnDModel
) : IProtocolHighlighterModelHandler {
  override fun accept(model: HighlighterModel): Boolean = model is GutterMarkHighlighterModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    model as GutterMarkHighlighterModel

    // The key is resolved through the registration host before it is set on the highlighter.
    model.textAttributesKey?.let {
      highlighter.setTextAttributesKey(TextAttributesRegistrationHost.getInstance().getTextAttributesKey(it))
    }

    model.textAttributes?.apply {
      // Explicit attributes apply only to RangeHighlighterEx and only when no key was sent, so a
      // key always takes precedence.
      if (highlighter is RangeHighlighterEx && model.textAttributesKey == null)
        highlighter.setTextAttributes(toTextAttributes())
    }


    // model.id is passed on so that the renderer's clicks, hovers and drag events name this mark.
    val renderer = createRenderer(model.gutterMarkRenderer, model.id,
                                  highlighter, gutterMarkActionModel,
                                  gutterMarkHoverModel, tooltipProvider, dndModel)
    highlighter.gutterIconRenderer = renderer
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    model as GutterMarkHighlighterModel

    return HighlighterModelAgnosticComparator.compare(model, highlighter)
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as GutterMarkHighlighterModel

    // Builds a new model that keeps every field but the offsets; the original model is left
    // unchanged.
    val movedModel = GutterMarkHighlighterModel(
      model.gutterMarkRenderer,
      model.textAttributes,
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
      startOffset, endOffset
    )

    return movedModel
  }
}
