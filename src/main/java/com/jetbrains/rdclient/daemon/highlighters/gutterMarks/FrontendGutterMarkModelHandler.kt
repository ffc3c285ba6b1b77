/*
 * Handles gutter-mark highlighter models that arrive over the protocol. It accepts only
 * GutterMarkHighlighterModel, sets a highlighter's text attributes and gutter renderer from it,
 * compares it with an existing highlighter, and rebuilds it at new offsets. createRenderer turns
 * the renderer model into a GutterMarkInfo, converting the icon, alignment, weight and each
 * optional action presentation. It picks the async renderer when the patch engine is enabled and
 * the plain one otherwise. The action, hover, tooltip and drag-and-drop models held by the handler
 * are passed unchanged to every renderer it creates.
 */
package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.actions.applyPresentationModel
import com.jetbrains.rd.ide.model.AlignmentModel
import com.jetbrains.rd.ide.model.GutterMarkActionModel
import com.jetbrains.rd.ide.model.GutterMarkDnDModel
import com.jetbrains.rd.ide.model.GutterMarkHighlighterModel
import com.jetbrains.rd.ide.model.GutterMarkHoverModel
import com.jetbrains.rd.ide.model.GutterMarkRendererModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rd.platform.daemon.toTextAttributes
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator
import com.jetbrains.rdclient.patches.isPatchEngineEnabled

class FrontendGutterMarkModelHandler(
  private val gutterMarkActionModel: GutterMarkActionModel,
  private val gutterMarkHoverModel: GutterMarkHoverModel,
  private val tooltipProvider: FrontendTooltipProvider,
  private val dndModel: GutterMarkDnDModel
) : IProtocolHighlighterModelHandler {
  override fun accept(model: HighlighterModel): Boolean = model is GutterMarkHighlighterModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    // Relies on accept having routed only gutter-mark models here; any other model type throws
    // ClassCastException.
    model as GutterMarkHighlighterModel

    model.textAttributesKey?.let {
      highlighter.setTextAttributesKey(TextAttributesRegistrationHost.getInstance().getTextAttributesKey(it))
    }

    // Explicit attributes apply only when no attributes key was given and the highlighter supports
    // setting attributes directly, so a key always takes precedence.
    model.textAttributes?.apply {
      if (highlighter is RangeHighlighterEx && model.textAttributesKey == null)
        highlighter.setTextAttributes(toTextAttributes())
    }


    // The model id becomes the mark id in every request, hover and drag event the renderer sends.
    val renderer = createRenderer(model.gutterMarkRenderer, model.id,
                                  highlighter, gutterMarkActionModel,
                                  gutterMarkHoverModel, tooltipProvider, dndModel)
    highlighter.gutterIconRenderer = renderer
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    model as GutterMarkHighlighterModel

    // Compares through the type-agnostic comparator, so renderer-specific fields play no part in
    // the comparison.
    return HighlighterModelAgnosticComparator.compare(model, highlighter)
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as GutterMarkHighlighterModel

    // Every field except the two offsets is copied positionally, so the moved model keeps the same
    // id, renderer and document version.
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

/**
 * One-to-one mapping. The when is exhaustive over the enum, so any new protocol value stops
 * compilation here until it is mapped.
 */
private fun fromModel(alignmentModel: AlignmentModel): GutterIconRenderer.Alignment {
    return when (alignmentModel) {
        AlignmentModel.LINE_NUMBERS -> GutterIconRenderer.Alignment.LINE_NUMBERS
        AlignmentModel.LEFT -> GutterIconRenderer.Alignment.LEFT
        AlignmentModel.RIGHT -> GutterIconRenderer.Alignment.RIGHT
        AlignmentModel.CENTER -> GutterIconRenderer.Alignment.CENTER
    }
}

fun createRenderer(
    model: GutterMarkRendererModel,
    id: Long,
    highlighter: RangeHighlighter,
    gutterMarkActionModel: GutterMarkActionModel,
    gutterMarkHoverModel: GutterMarkHoverModel,
    tooltipProvider: FrontendTooltipProvider,
    dndModel: GutterMarkDnDModel,
): GutterIconRenderer {
    val info = GutterMarkInfo(
        id,
        model.icon.fromModel(),
        model.getWeight(),
        model.isNavigatable,
        fromModel(model.alignment),
        model.supportsDnD,
        model.leftAction?.toTemplatePresentation(),
        model.middleAction?.toTemplatePresentation(),
        model.rightAction?.toTemplatePresentation(),
        model.popupGroup?.toTemplatePresentation()
    )

    // Both renderers get the same info and models; only the click, popup and drag behaviour they
    // return differs.
    return if (isPatchEngineEnabled) {
        FrontendAsyncGutterIconRenderer(
            highlighter,
            info,
            gutterMarkActionModel,
            gutterMarkHoverModel,
            tooltipProvider,
            dndModel
        )
    } else {
        FrontendGutterIconRenderer(
            highlighter,
            info,
            gutterMarkActionModel,
            gutterMarkHoverModel,
            tooltipProvider,
            dndModel
        )
    }
}

/**
 * Builds a new template presentation on each call, so each action slot of each mark gets its own
 * presentation object filled from the protocol model.
 */
private fun PresentationModel.toTemplatePresentation(): Presentation {
    return Presentation
        .newTemplatePresentation()
        .apply {
            applyPresentationModel(null, this, this@toTemplatePresentation)
        }
}

/**
 * Pairs the value derived from the renderer kind with the model's priority. The renderer reads
 * frontendWeight from it and orders marks by backend weight.
 */
private fun GutterMarkRendererModel.getWeight() =
    GutterMarkWeight(getWeightBy(kind), priority)
