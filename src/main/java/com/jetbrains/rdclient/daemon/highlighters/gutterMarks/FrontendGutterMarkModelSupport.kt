/*
 * Builds the per-document handler for gutter mark behaviour on a protocol markup model. Each call
 * reads the action, hover, tooltip and drag-and-drop models from the given RdMarkupModel. It wraps
 * the tooltip model in a FrontendTooltipProvider and passes all four to a new
 * FrontendGutterMarkModelHandler.
 */
package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.editor.markup.getGutterMarkAction
import com.jetbrains.rd.ide.editor.markup.getGutterMarkDnDModel
import com.jetbrains.rd.ide.editor.markup.getGutterMarkHoverModel
import com.jetbrains.rd.ide.editor.markup.getGutterMarkTooltipProviderModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ui.util.presentableName
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider

class FrontendGutterMarkModelSupport : IProtocolHighlighterModelSupport {
    override fun createHandler(
        lifetime: Lifetime,
        project: Project?,
        session: ClientAppSession,
        markupModel: RdMarkupModel,
        document: Document
    ): IProtocolHighlighterModelHandler {
        // The provider gets the same lifetime as the handler. The document name is passed as a
        // lambda, so it is read only when the provider calls it, not fixed at creation.
        val tooltipProvider = FrontendTooltipProvider.create(
            lifetime,
            markupModel,
            { document.presentableName() },
            markupModel.getGutterMarkTooltipProviderModel()
        )

        return FrontendGutterMarkModelHandler(
            markupModel.getGutterMarkAction(),
            markupModel.getGutterMarkHoverModel(),
            tooltipProvider,
            markupModel.getGutterMarkDnDModel()
        )
    }
}
