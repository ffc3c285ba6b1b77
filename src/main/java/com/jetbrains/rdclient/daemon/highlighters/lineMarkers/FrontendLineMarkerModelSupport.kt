/*
 * Builds the line-marker handler for a document's markup model. It fetches the action model and
 * the tooltip provider model stored as extensions on the markup model and passes them, with the
 * project, to FrontendLineMarkerModelHandler.
 */
package com.jetbrains.rdclient.daemon.highlighters.lineMarkers

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ui.util.presentableName
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider

internal class FrontendLineMarkerModelSupport : IProtocolHighlighterModelSupport {
  override fun createHandler(lifetime: Lifetime,
                             project: Project?,
                             session: ClientAppSession,
                             markupModel: RdMarkupModel,
                             document: Document): IProtocolHighlighterModelHandler {
    // A lambda, so the document's presentable name is computed only when the tooltip provider asks
    // for it.
    val debugNameProvider = { document.presentableName() }
    // The tooltip provider is bound to the given lifetime.
    val tooltipProvider = FrontendTooltipProvider.create(lifetime, markupModel, debugNameProvider, markupModel.getLineMarkerTooltipProviderModel())
    return FrontendLineMarkerModelHandler(markupModel.getLineMarkerActionsModel(), tooltipProvider, project)
  }
}
