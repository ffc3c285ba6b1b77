package com.jetbrains.rdclient.daemon.highlighters

import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.DefaultHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendAsyncTooltipHighlightInfo
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendEmptyTooltipHighlightInfo
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

/**
 * Handles the plain backend highlighters: their text attributes key, and for those that carry
 * highlight info (a problem or a note of the backend's analysis) the highlight info with its
 * severity, whose tooltip is asked of the backend when first shown.
 */
class FrontendDefaultHighlighterModelHandler(
  private val project: Project?,
  private val tooltipProvider: FrontendTooltipProvider
) : IProtocolHighlighterModelHandler {

  /**
   * Matches only the plain model type, so indent guides and inlays go to their own handlers.
   */
  override fun accept(model: HighlighterModel): Boolean = model is DefaultHighlighterModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    // This is an unchecked cast: any other model type throws ClassCastException here.
    model as DefaultHighlighterModel
    // A model without a key keeps its attribute id as the key's name.
    val key = model.textAttributesKey?.let { TextAttributesRegistrationHost.getInstance().getTextAttributesKey(it) }
              ?: TextAttributesKey.createTextAttributesKey(model.properties.attributeId)
    // The key is set before the info check, so models without info still get their colours.
    highlighter.textAttributesKey = key

    // A model without info stops here with only its attributes key.
    val info = model.info ?: return
    // An unknown severity is shown as information.
    val severity = SeverityRegistrar.getSeverityRegistrar(project).getSeverity(info.severity) ?: HighlightSeverity.INFORMATION
    // The info type pairs the severity with the same key the highlighter uses.
    val type = HighlightInfoType.HighlightInfoTypeImpl(severity, key)
    // The range is taken from the model as given. A moved model is a new model with its own
    // offsets.
    val range = TextRange(model.start, model.end)
    // With a tooltip, the provider asks for the text by model id. Without one, nothing is asked of
    // the backend.
    highlighter.errorStripeTooltip =
      if (info.hasTooltip) FrontendAsyncTooltipHighlightInfo(null, type, range, info.isAfterEndOfLine, model.id, tooltipProvider, null)
      else FrontendEmptyTooltipHighlightInfo(null, type, range, info.isAfterEndOfLine, null)
  }

  /**
   * Reuse is decided by the shared comparator alone. Nothing specific to plain models is checked.
   */
  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean =
    HighlighterModelAgnosticComparator.compare(model, highlighter)

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as DefaultHighlighterModel
    // Every field is copied except the range, which becomes startOffset to endOffset. The id
    // stays, so the model keeps its identity.
    return DefaultHighlighterModel(model.info, model.layer, model.isExactRange, model.documentVersion, model.isGreedyToLeft,
                                   model.isGreedyToRight, model.isThinErrorStripeMark, model.textToHighlight, model.textAttributesKey,
                                   model.id, model.properties, startOffset, endOffset)
  }
}
