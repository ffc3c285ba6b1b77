/*
 * Handles line-marker highlighters sent over the protocol: it claims LineMarkerHighlighterModel
 * values, gives each highlighter a renderer and rebuilds a model at new offsets when it moves. The
 * renderer comes from the FrontendLineMarkerRendererProvider extension whose id matches the
 * model's rendererId, or else from the default provider. Active markers wrap that renderer in
 * DelegatingFrontendLineMarkerRenderer with the action model and tooltip provider given at
 * construction, and either of those may be null.
 */
package com.jetbrains.rdclient.daemon.highlighters.lineMarkers

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.LineMarkerActionModel
import com.jetbrains.rd.ide.model.LineMarkerHighlighterModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.highlighters.lineMarkers.renderers.DefaultLineMarkerRendererProvider
import com.jetbrains.rdclient.daemon.highlighters.lineMarkers.renderers.DelegatingFrontendLineMarkerRenderer
import com.jetbrains.rdclient.daemon.highlighters.lineMarkers.renderers.FrontendLineMarkerRendererProvider
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

internal class FrontendLineMarkerModelHandler(
  private val actionModel: LineMarkerActionModel?,
  private val tooltipProvider: FrontendTooltipProvider?,
  private val project: Project?) : IProtocolHighlighterModelHandler {

  /**
   * initialize and move cast without checking, so they must only receive models for which this
   * returns true.
   */
  override fun accept(model: HighlighterModel): Boolean {
    return model is LineMarkerHighlighterModel
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter) =
    HighlighterModelAgnosticComparator.compare(model, highlighter)

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    // When the provider returns no renderer, the highlighter is left unchanged.
    val base = createRenderer(model as LineMarkerHighlighterModel, highlighter) ?: return
    // Only active markers get the delegating wrapper, which also receives the model id and the
    // position mapped by fromModel. Inactive markers use the base renderer directly.
    highlighter.lineMarkerRenderer =
      if (model.isActive) DelegatingFrontendLineMarkerRenderer(base, model.id, model.position.fromModel(), actionModel, tooltipProvider)
      else base
  }

  private fun createRenderer(model: LineMarkerHighlighterModel, highlighter: RangeHighlighter): LineMarkerRenderer? {
    val rendererId = model.renderer.rendererId
    // An unknown id is logged as a warning, then the default provider's id is looked up. The !!
    // throws if that provider is not registered either.
    val provider = FrontendLineMarkerRendererProvider.EP_NAME.findFirstSafe { it.id == rendererId }
                   ?: run {
                     logger.warn("Renderer provider with ID=$rendererId was not found")
                     FrontendLineMarkerRendererProvider.EP_NAME.findFirstSafe { it.id == DefaultLineMarkerRendererProvider.ID }!!
                   }
    return provider.createRenderer(model, highlighter, project)
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as LineMarkerHighlighterModel
    // Copies every field except the offsets, which come from the arguments, and the fifth
    // argument, which is always passed as false.
    return LineMarkerHighlighterModel(model.renderer,
                                      model.position,
                                      model.isActive,
                                      model.layer,
                                      false,
                                      model.documentVersion,
                                      model.isGreedyToLeft,
                                      model.isGreedyToRight,
                                      model.isThinErrorStripeMark,
                                      model.textToHighlight,
                                      model.textAttributesKey,
                                      model.id,
                                      model.properties,
                                      startOffset, endOffset)
  }

  companion object {
    private val logger: Logger = Logger.getInstance(FrontendLineMarkerModelHandler::class.java)
  }
}
