/*
 * Handles link clicks inside rendered documentation. It finds the editor's doc render model
 * through its markup model, then takes the link's location and URL. If isGotoDeclarationEvent
 * holds, it fires a navigate event with the item's backend region id and the URL. Otherwise it
 * opens the link as inline documentation through DocumentationManager.
 */
package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.codeInsight.documentation.render.DocRenderLinkActivationHandler
import com.intellij.codeInsight.documentation.render.DocRenderer
import com.intellij.lang.documentation.ide.impl.DocumentationManager
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.editor.markup
import com.jetbrains.rd.ide.model.DocRenderExtModel
import com.jetbrains.rd.ide.model.DocRenderNavigateEventModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rdclient.document.textControlModel

import java.awt.geom.Rectangle2D

import javax.swing.event.HyperlinkEvent

object FrontendDocRenderLinkActivationHandler : DocRenderLinkActivationHandler {
  override fun activateLink(event: HyperlinkEvent, renderer: DocRenderer) {
    val editor = renderer.item.editor
    // This is null when the markup is unset or not an RdMarkupModel; the navigation branch then
    // does nothing.
    val docRenderExtModel = editor.textControlModel?.markup?.valueOrNull.let { it as? RdMarkupModel }?.docRenderModel
    val location = getLocation(event) ?: return
    // Throws if the event has no description.
    val url = event.description!!

    activateLinkV2(editor, docRenderExtModel, renderer, url, location)
  }

  private fun activateLinkV2(
    editor: Editor,
    docRenderModel: DocRenderExtModel?,
    renderer: DocRenderer,
    url: String,
    location: Rectangle2D,
  ) {
    val project = editor.project ?: return
    if (isGotoDeclarationEvent()) {
      if (docRenderModel != null) {
        // The cast fails for any item that is not a FrontendDocRenderItem.
        val item = renderer.item as FrontendDocRenderItem
        val regionId = item.regionBackendId ?: return
        docRenderModel.navigate?.fire(DocRenderNavigateEventModel(regionId, url))
      }
    } else {
      // Passes a method reference, so the documentation target is resolved only when
      // DocumentationManager calls it.
      DocumentationManager.getInstance(project).activateInlineLink(
        url, renderer.item::getInlineDocumentationTarget, editor,
        popupPosition(location, renderer)
      )
    }
  }
}
