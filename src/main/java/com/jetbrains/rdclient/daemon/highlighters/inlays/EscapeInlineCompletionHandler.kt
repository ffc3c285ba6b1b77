/*
 * Wraps an editor action handler so that running the action first fires any signal stored in the
 * editor's user data under escapeKey, then falls through to the wrapped handler.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class EscapeInlineCompletionHandler(private val originalHandler: EditorActionHandler) : EditorActionHandler() {
  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    val signal = editor.getUserData(escapeKey)
    signal?.fire(Unit)
    // Checked because this handler can be enabled only for the signal's sake, when the wrapped one
    // is not.
    if (originalHandler.isEnabled(editor, caret, dataContext)) {
      originalHandler.execute(editor, caret, dataContext)
    }
  }

  override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
    // Stays enabled while a signal is present, even if the wrapped handler is disabled.
    return editor.getUserData(escapeKey) != null || originalHandler.isEnabled(editor, caret, dataContext)
  }
}
