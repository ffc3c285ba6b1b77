/*
 * Supplies the debug inlay handler to the protocol highlighter machinery. The document-only
 * overload never creates one. The editor overload creates a FrontendDebugInlayModelHandler only
 * for EditorImpl editors, because that handler adds its inlays through an EditorImpl.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport

class FrontendDebugInlayModelSupport : IProtocolHighlighterModelSupport {
  override fun createHandler(
    lifetime: Lifetime,
    project: Project?,
    session: ClientAppSession,
    markupModel: RdMarkupModel,
    document: Document,
  ): IProtocolHighlighterModelHandler? {
    // Inlays need an editor, so a bare document gets no handler.
    return null
  }

  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, editor: Editor): IProtocolHighlighterModelHandler? {
    return if (editor is EditorImpl)
      FrontendDebugInlayModelHandler(editor)
    else
      null
  }
}
