/*
 * Supplies hint-inlay handling only for editors. The document-only overload returns no handler,
 * while the editor overload attaches a FrontendInlayModelAdapter through the markup listener
 * manager under the given lifetime and returns a new FrontendHintInlayModelHandler.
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
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerManager

open class FrontendHintInlayModelSupport : IProtocolHighlighterModelSupport {

  /**
   * Returning null means highlighters of a bare document, with no editor, get no hint-inlay
   * handler from this support.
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
                             editor: Editor): IProtocolHighlighterModelHandler? {

    // The editor must be an EditorImpl, or this cast throws; the adapter is registered under the
    // same lifetime that was passed in.
    MarkupListenerManager.instance.attachListener(lifetime, editor, FrontendInlayModelAdapter(lifetime, editor as EditorImpl, session))

    // A fresh handler per editor is enough, because the handler keeps its state in each
    // highlighter's user data rather than in itself.
    return FrontendHintInlayModelHandler()
  }
}
