package com.jetbrains.thinclient.navigation

import com.intellij.codeInsight.highlighting.TooltipLinkHandler
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.TooltipLinkNavigationRequest
import com.jetbrains.rd.ide.model.getNavigationModel
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.getProtocolModel
import com.jetbrains.rdclient.document.getTextControlId

internal abstract class ThinClientBaseTooltipLinkHandler(private val refPrefix: String) : TooltipLinkHandler() {
  override fun handleLink(refSuffix: String, editor: Editor): Boolean {
    // Without a project or a text control id the link counts as unhandled.
    val project = editor.project ?: return false
    val textControlId = editor.getTextControlId() ?: return false

    val session = project.getFrontendProjectSession()
    val protocolModel = session.getProtocolModel()
    val tooltipModel = protocolModel.getNavigationModel()
    // The backend resolves the link from prefix and suffix kept separate; true only means the
    // request was fired.
    tooltipModel.tooltipLinkClicked.fire(TooltipLinkNavigationRequest(refPrefix, refSuffix, textControlId))

    return true
  }
}
