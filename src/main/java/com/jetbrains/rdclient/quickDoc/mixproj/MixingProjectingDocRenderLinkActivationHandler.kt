/*
 * Handles clicks on links in rendered inline documentation. It needs a click location and a
 * project. It then either navigates to the link's declaration or opens the link in a popup at
 * popupPosition, in both cases against the item's inline documentation target.
 */
package com.jetbrains.rdclient.quickDoc.mixproj

import com.intellij.codeInsight.documentation.render.DocRenderLinkActivationHandler
import com.intellij.codeInsight.documentation.render.DocRenderer
import com.intellij.lang.documentation.ide.impl.DocumentationManager
import javax.swing.event.HyperlinkEvent

object MixingProjectingDocRenderLinkActivationHandler : DocRenderLinkActivationHandler {
  override fun activateLink(event: HyperlinkEvent, renderer: DocRenderer) {
    val editor = renderer.item.editor
    // A click with no resolvable location, or an editor without a project, is silently ignored.
    val location = getLocation(event) ?: return
    val url = event.description
    val project = editor.project ?: return
    val documentationManager = DocumentationManager.getInstance(project)
    if (isGotoDeclarationEvent()) {
      documentationManager.navigateInlineLink(url!!) { renderer.item.getInlineDocumentationTarget() }
    }
    else {
      documentationManager.activateInlineLink(url!!, renderer.item::getInlineDocumentationTarget, editor, popupPosition(location, renderer))
    }
  }
}
