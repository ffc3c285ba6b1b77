package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.actions.applyPresentationModel
import com.jetbrains.rd.ide.model.AlignmentModel
import com.jetbrains.rd.ide.model.GutterMarkActionModel
import com.jetbrains.rd.ide.model.GutterMarkDnDModel
import com.jetbrains.rd.ide.model.GutterMarkHoverModel
import com.jetbrains.rd.ide.model.GutterMarkRendererModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import com.jetbrains.rdclient.patches.isPatchEngineEnabled

/**
 * Exhaustive when over the enum, so adding an AlignmentModel value fails compilation here until it
 * is mapped.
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
    // Actions are converted to template presentations once, when the renderer is built; later
    // model changes are not reflected in this info.
    val info = GutterMarkInfo(
        id,
        fromModel(model.icon),
        model.getWeight(),
        model.isNavigatable,
        fromModel(model.alignment),
        model.supportsDnD,
        model.leftAction?.toTemplatePresentation(),
        model.middleAction?.toTemplatePresentation(),
        model.rightAction?.toTemplatePresentation(),
        model.popupGroup?.toTemplatePresentation()
    )

    // The patch engine flag picks the async renderer; both variants take the same arguments, so
    // the choice is read at creation time only.
    return if (isPatchEngineEnabled()) {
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

private fun PresentationModel.toTemplatePresentation(): Presentation {
    return Presentation
        .newTemplatePresentation()
        .apply {
            // The labelled this refers to the protocol PresentationModel, while the plain this is
            // the new template Presentation being filled.
            applyPresentationModel(null, this, this@toTemplatePresentation)
        }
}

/**
 * Weight pairs the kind-derived weight with the model priority.
 */
private fun GutterMarkRendererModel.getWeight() =
    GutterMarkWeight(kind.getWeightBy(), priority)
