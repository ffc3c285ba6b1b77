/*
 * Mirrors the model's permanent header component onto the client editor. When the text control
 * model exposes the header extension, each value change is built into a view tied to the given
 * lifetime and installed as both the editor's permanent header and its current header.
 */
package com.jetbrains.rdclient.editors.extensionProcessors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.jetbrains.rd.ide.editor.getHeaderComponentExtensionSafe
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime

class HeaderExtensionProcessor : TextControlExtensionProcessor {
  override fun process(
    editor: Editor,
    textControlToSubscribe: TextControlModel,
    appSession: ClientAppSession,
    lifetime: Lifetime,
    actualTextControlId: TextControlId
  ) {
    textControlToSubscribe.getHeaderComponentExtensionSafe()?.permanentHeaderComponent?.let { permanentHeaderComponent ->
      permanentHeaderComponent.advise(lifetime) {
        (editor as EditorEx).permanentHeaderComponent = it?.let { getView(it, lifetime) }
        (editor as EditorEx).headerComponent = (editor as EditorEx).permanentHeaderComponent
      }
    }
  }
}
