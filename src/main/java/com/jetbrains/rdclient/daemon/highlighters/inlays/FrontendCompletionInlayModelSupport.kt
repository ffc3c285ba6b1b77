package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.removeUserData
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport

internal class FrontendCompletionInlayModelSupport : IProtocolHighlighterModelSupport {
  override fun createHandler(lifetime: Lifetime,
                             project: Project?,
                             session: ClientAppSession,
                             markupModel: RdMarkupModel,
                             document: Document): IProtocolHighlighterModelHandler? {
    return null
  }

  override fun createHandler(lifetime: Lifetime,
                             project: Project?,
                             session: ClientAppSession,
                             markupModel: RdMarkupModel,
                             editor: Editor): IProtocolHighlighterModelHandler? {
    val eventsModel = IFrontendProtocolMarkupExtension.getExtension(markupModel, CompletionInlayEventsModelExtension.COMPLETION_INLAY_EVENTS_MODEL_EXTENSION_KEY)
    val mouseListener = object : EditorMouseListener {
      override fun mouseClicked(event: EditorMouseEvent) {
        // Any click in the editor while a session is active fires the escape signal.
        eventsModel.escapeInlineCompletion.fire(Unit)
      }
    }
    // The same listener object is added on every true value. Removal happens only if the escape
    // user data was present, so a false value with no prior session does nothing.
    eventsModel.hasInlineCompletionSession.advise(lifetime) {
      if (it) {
        editor.addEditorMouseListener(mouseListener)
        // The stored signal lets other editor code fire the escape while the session lasts.
        editor.putUserData(escapeKey, eventsModel.escapeInlineCompletion)
      } else {
        if (editor.removeUserData(escapeKey) != null) {
          editor.removeEditorMouseListener(mouseListener)
        }
      }
    }

    // The mouse listener subscription is set up for any editor. A handler is returned only for
    // EditorImpl.
    if (editor !is EditorImpl) return null

    return FrontendCompletionInlayModelHandler(editor)
  }
}
