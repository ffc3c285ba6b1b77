/*
 * Provides the model support for indent guide highlighters received over the protocol. The
 * document-level createHandler ignores its arguments and returns a new
 * FrontendIndentGuideHighlighterModelHandler. The editor-level variant first attaches a
 * current-scope updater listener for that editor and then defers to the interface's default.
 */
package com.jetbrains.rdclient.daemon.highlighters.indentGuides

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerManager
import com.jetbrains.rdclient.daemon.highlighters.indentGuides.currentScope.FrontendCurrentScopeUpdaterMarkupAdapterListener

class FrontendIndentGuideHighlighterModelSupport : IProtocolHighlighterModelSupport {
  override fun createHandler(
    lifetime: Lifetime,
    project: Project?,
    session: ClientAppSession,
    markupModel: RdMarkupModel,
    document: Document
  ): FrontendIndentGuideHighlighterModelHandler = FrontendIndentGuideHighlighterModelHandler()

  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, editor: Editor): IProtocolHighlighterModelHandler? {
    // The listener is registered for the given lifetime, so it is removed when that lifetime ends.
    MarkupListenerManager.instance.attachListener(lifetime, editor, FrontendCurrentScopeUpdaterMarkupAdapterListener(editor))
    // Which handler is returned for the editor is left to the interface's default implementation.
    return super.createHandler(lifetime, project, session, markupModel, editor)
  }
}
