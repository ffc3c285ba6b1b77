/*
 * Wires the plain-highlighter handler to one markup model: each call builds a new tooltip provider
 * for the given lifetime and the markup's tooltip model, then hands it to a new handler, so no
 * handler or provider is shared between markups.
 */
package com.jetbrains.rdclient.daemon.highlighters

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ui.util.presentableName
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import com.jetbrains.rdclient.daemon.highlighters.tooltips.highlighterTooltipProviderModel

/**
 * One handler of plain highlighters per markup model, asking their tooltips through the tooltip
 * model that FrontendTooltipProtocolMarkupExtension adds to the markup.
 */
class FrontendDefaultHighlighterModelSupport : IProtocolHighlighterModelSupport {
  /**
   * Never returns null, so every markup model gets a handler for plain highlighters.
   */
  override fun createHandler(lifetime: Lifetime,
                             project: Project?,
                             session: ClientAppSession,
                             markupModel: RdMarkupModel,
                             document: Document): IProtocolHighlighterModelHandler {
    // The document's name is passed as a lambda, so it is read only when the provider calls it,
    // not when the provider is made.
    val tooltipProvider = FrontendTooltipProvider.create(lifetime, markupModel, { document.presentableName() }, markupModel.highlighterTooltipProviderModel)
    return FrontendDefaultHighlighterModelHandler(project, tooltipProvider)
  }
}
