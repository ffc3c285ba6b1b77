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

/**
 * Inlay handlers are created only for editors; document-level markup gets none.
 */
open class FrontendInlayWithPresentationModelSupport: IProtocolHighlighterModelSupport {
  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, document: Document): IProtocolHighlighterModelHandler? {
    return null
  }

  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, editor: Editor): IProtocolHighlighterModelHandler? {
    // The handler needs EditorImpl; any other Editor fails this cast.
    editor as EditorImpl
    // All handlers made from one markup model share its inlay events model.
    val model = markupModel.getInlayWithPresentationEventsModel()
    return FrontendInlayWithPresentationModelHandler(editor, project, model)
  }
}
