package com.jetbrains.thinclient.extensibility

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.impl.HTMLEditorProvider
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.HtmlMessageModel
import com.jetbrains.codeWithMe.model.HtmlMessagePlace
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Listener that shows HTML messages from the model either in an HTML editor tab or as an info message.
 */
class HtmlMessageModelListener : SolutionExtListener<HtmlMessageModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: HtmlMessageModel) {
    // The subscription ends with the lifetime, so messages stop being shown once the extension's
    // lifetime terminates.
    model.showMessage.advise(lifetime) {
      when (it.place) {
        // Editor opens the HTML in an editor tab; Balloon shows the same content through an info
        // message dialog.
        HtmlMessagePlace.Editor -> HTMLEditorProvider.openEditor(session.project, it.title, it.htmlContent)
        HtmlMessagePlace.Balloon -> Messages.showInfoMessage(session.project, it.htmlContent, it.title)
      }
    }
  }
}
