/*
 * Adds one new markup extension to every text control model created from a frontend editor,
 * whatever the session or editor.
 */
package com.jetbrains.rdclient.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.MarkupTextControlExtension
import com.jetbrains.rd.ide.model.TextControlExtension

class MarkupFrontendEditorExtensionsProvider : FrontendEditorExtensionsProvider {
  override fun getExtensions(session: ClientAppSession, editor: Editor): List<TextControlExtension> {
    return listOf(MarkupTextControlExtension())
  }
}
