package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.jetbrains.rdclient.document.textControlId

/**
 * The caret is not used here; any editor that maps to a backend text control qualifies.
 */
interface FrontendEditorActionUpdateTrait {
  /**
   * By default, customize the delegation of all actions which can modify the text controls on backend.
   */
  fun backendIsEnabledForCaret(editor: Editor, caret: Caret?, dataContext: DataContext): Boolean =
    editor.textControlId != null
}
