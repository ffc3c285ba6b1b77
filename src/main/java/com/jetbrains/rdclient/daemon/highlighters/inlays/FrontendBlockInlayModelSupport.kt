/*
 * Provides block-inlay support only for editor-bound markup. The document variant yields no
 * handler, while the editor variant attaches an adapter listener to the editor and returns a new
 * stateless handler.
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

internal class FrontendBlockInlayModelSupport : IProtocolHighlighterModelSupport {
  override fun createHandler(lifetime: Lifetime,
                              project: Project?,
                              session: ClientAppSession,
                              markupModel: RdMarkupModel,
                              document: Document): IProtocolHighlighterModelHandler? {
    // Markup bound only to a document gets no handler, so block-inlay models are not handled
    // there.
    return null
  }

  override fun createHandler(lifetime: Lifetime,
                              project: Project?,
                              session: ClientAppSession,
                              markupModel: RdMarkupModel,
                              editor: Editor): IProtocolHighlighterModelHandler {
    // The listener is registered under the given lifetime before the handler is returned. The cast
    // throws ClassCastException when the editor is not an EditorImpl.
    MarkupListenerManager.instance.attachListener(lifetime, editor, FrontendBlockInlayModelAdapterListener(editor as EditorImpl, markupModel))
    return FrontendBlockInlayModelHandler()
  }
}
