/*
 * Supplies protocol highlighter handlers for declarative inlays. A handler is created only for
 * markup bound to an editor, and it is wired to the events model registered on the markup model as
 * an extension.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport

class FrontendDeclarativeInlayModelSupport : IProtocolHighlighterModelSupport {

  override fun createHandler(
    lifetime: Lifetime,
    project: Project?,
    session: ClientAppSession,
    markupModel: RdMarkupModel,
    document: Document
  ): IProtocolHighlighterModelHandler? {
    // Markup bound only to a document gets no handler.
    return null
  }

  override fun createHandler(
    lifetime: Lifetime,
    project: Project?,
    session: ClientAppSession,
    markupModel: RdMarkupModel,
    editor: Editor
  ): IProtocolHighlighterModelHandler? {
    // The handler receives the events model stored on the markup model under
    // DECLARATIVE_INLAY_EVENTS_MODEL_EXTENSION_KEY.
    return FrontendDeclarativeInlayModelHandler(editor,
      IFrontendProtocolMarkupExtension.getExtension(markupModel, DECLARATIVE_INLAY_EVENTS_MODEL_EXTENSION_KEY)
    )
  }
}
