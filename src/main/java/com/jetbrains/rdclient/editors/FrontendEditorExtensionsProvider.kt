/*
 * Declares an extension point for contributing text-control extensions. registerTextControl in
 * FrontendTextControlHost merges every provider's list into each new model it creates for a
 * frontend editor.
 */
package com.jetbrains.rdclient.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.TextControlExtension

interface FrontendEditorExtensionsProvider {
  fun getExtensions(session: ClientAppSession, editor: Editor): List<TextControlExtension>

  companion object {
    val EP_NAME: ExtensionPointName<FrontendEditorExtensionsProvider> =
      ExtensionPointName("com.intellij.rdclient.editorExtensionsProvider")
  }
}
