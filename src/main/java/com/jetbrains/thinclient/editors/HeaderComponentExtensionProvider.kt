/*
 * Gives each frontend editor exactly one permanent header component extension, whatever the
 * session or editor.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.PermanentHeaderComponentTextControlExtension
import com.jetbrains.rd.ide.model.TextControlExtension
import com.jetbrains.rdclient.editors.FrontendEditorExtensionsProvider

@Suppress("UnstableApiUsage")
class HeaderComponentExtensionProvider : FrontendEditorExtensionsProvider {
  override fun getExtensions(session: ClientAppSession, editor: Editor): List<TextControlExtension> {
    // A new extension instance is built on every call, so editors never share one.
    return listOf(PermanentHeaderComponentTextControlExtension())
  }
}
