// Stand-in for the host platform's local editor support: an editor that the frontend runs on its own
// (with no backend document behind it) is marked so with its user data.
package com.intellij.openapi.editor.rd

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

object LocalEditorSupportUtil {
  private val localEditorSupportKey = Key<Boolean>("editor.local.support")

  @JvmStatic
  fun isLocalEditorSupport(editor: Editor): Boolean = editor.getUserData(localEditorSupportKey) == true
}
