/*
 * Provides file annotation handling only for models bound to an editor. For an editor with a
 * project, it registers a banner adapter on that editor's markup for the given lifetime and
 * returns a new model handler.
 */
package com.jetbrains.rdclient.daemon.highlighters.fileAnnotations

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerManager

open class FrontendFileAnnotationModelSupport : IProtocolHighlighterModelSupport {
  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel,
                             document: Document): IProtocolHighlighterModelHandler? {
    // Without an editor there is nowhere to show a banner, so markup that is bound only to a
    // document gets no handler.
    return null
  }

  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel,
                             editor: Editor): IProtocolHighlighterModelHandler? {
    // With no project, neither the adapter nor the handler is created, so these models go
    // unhandled.
    if (project == null) return null

    val modelAdapter = FrontendFileAnnotationModelAdapter(editor)
    MarkupListenerManager.instance.attachListener(lifetime, editor, modelAdapter)
    return FrontendFileAnnotationModelHandler()
  }
}
