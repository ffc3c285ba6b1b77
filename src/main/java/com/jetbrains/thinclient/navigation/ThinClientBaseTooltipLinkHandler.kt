/*
 * Base for editor tooltip link handlers: it sends a clicked link's fixed prefix and its suffix,
 * with the editor's text control id, to the backend navigation model.
 */
package com.jetbrains.thinclient.navigation

import com.intellij.codeInsight.highlighting.TooltipLinkHandler
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.TooltipLinkNavigationRequest
import com.jetbrains.rd.ide.model.getNavigationModel
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.document.textControlId

internal abstract class ThinClientBaseTooltipLinkHandler(private val refPrefix: String) : TooltipLinkHandler() {
  /**
   * Returns false without firing when the editor has no project or no text control id. Otherwise
   * it returns true right after firing, without waiting for any backend response.
   */
  override fun handleLink(refSuffix: String, editor: Editor): Boolean {
    val project = editor.project ?: return false
    val textControlId = editor.textControlId ?: return false

    val session = project.frontendProjectSession
    val protocolModel = session.protocolModel
    val tooltipModel = protocolModel.getNavigationModel()
    tooltipModel.tooltipLinkClicked.fire(TooltipLinkNavigationRequest(refPrefix, refSuffix, textControlId))

    return true
  }
}
