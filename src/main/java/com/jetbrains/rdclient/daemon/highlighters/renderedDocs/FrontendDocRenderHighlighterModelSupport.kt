/*
 * Creates the per-editor handler for doc render highlighters. A markup model with only a document
 * gets none. For an editor, a FrontendDocRenderHighlighterModelAdapter is registered as a markup
 * listener so that bulk additions and removals reach FrontendDocRenderManager. A tooltip provider
 * is also built that labels the editor's document by its presentable name. Both are bound to the
 * lifetime, and the returned handler receives the provider together with the markup model's gutter
 * mark action, hover and drag-and-drop models.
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

class FrontendDocRenderHighlighterModelSupport : IProtocolHighlighterModelSupport {
  /**
   * Null here means no doc render highlighter handler exists for a document without an editor.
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
    // This support does not subscribe to docRenderModel.updateRegions, so the listener is the only
    // path by which the manager hears of these highlighters.
    MarkupListenerManager.instance.attachListener(lifetime, editor, FrontendDocRenderHighlighterModelAdapter(editor))

    // The lambda reads editor.document when the provider asks for a name, not at construction.
    val tooltipProvider = FrontendTooltipProvider.create(lifetime, markupModel, { editor.document.presentableName() },
                                                         markupModel.getGutterMarkTooltipProviderModel())

    return FrontendDocRenderHighlighterModelHandler(markupModel.getGutterMarkAction(), markupModel.getGutterMarkHoverModel(),
                                                    tooltipProvider, markupModel.getGutterMarkDnDModel())
  }
}
