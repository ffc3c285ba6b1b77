/*
 * Builds the per-editor handler for doc render folding and connects the editor to
 * FrontendDocRenderManager. A markup model bound only to a document gets no handler. For an
 * editor, region updates from the markup model's doc render model are pushed to the manager, a
 * FrontendDocRenderFoldingModelAdapter is attached as a markup listener, and a tooltip provider is
 * built. The returned handler receives that provider together with the gutter mark action, hover
 * and drag-and-drop models. The subscription, the listener and the provider are all bound to the
 * given lifetime, so they stop when it terminates.
 */
package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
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
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerManager
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider

class FrontendDocRenderFoldingModelSupport : IProtocolHighlighterModelSupport {
  /**
   * Returning null means a document with no editor never gets doc render folding handling from
   * this support.
   */
  override fun createHandler(lifetime: Lifetime,
                             project: Project?,
                             session: ClientAppSession,
                             markupModel: RdMarkupModel,
                             document: Document): IProtocolHighlighterModelHandler? = null

  override fun createHandler(lifetime: Lifetime,
                             project: Project?,
                             session: ClientAppSession,
                             markupModel: RdMarkupModel,
                             editor: Editor): IProtocolHighlighterModelHandler {
    // Each payload sent on updateRegions is passed to the manager with recreate = true, until the
    // lifetime ends.
    markupModel.docRenderModel.updateRegions.advise(lifetime) {
      FrontendDocRenderManager.updateItems(editor, it, recreate = true)
    }

    MarkupListenerManager.instance.attachListener(lifetime, editor, FrontendDocRenderFoldingModelAdapter(editor))

    // The name lambda reads editor.document each time it is called, not once when the provider is
    // created.
    val tooltipProvider = FrontendTooltipProvider.create(lifetime, markupModel, { editor.document.presentableName() },
                                                         markupModel.getGutterMarkTooltipProviderModel())

    return FrontendDocRenderFoldingModelHandler(markupModel.getGutterMarkAction(), markupModel.getGutterMarkHoverModel(),
                                                tooltipProvider, markupModel.getGutterMarkDnDModel())
  }
}
