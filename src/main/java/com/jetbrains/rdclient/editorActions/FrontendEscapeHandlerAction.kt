/*
 * Decides whether the editor Escape action is enabled on the backend side. It asks the backend
 * first. When the backend gives no answer, it works out the action's enabled state locally by
 * expanding a group that holds only that action.
 */
package com.jetbrains.rdclient.editorActions

import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.jetbrains.rdclient.actions.base.BackendAction
import com.jetbrains.rdclient.actions.base.FrontendEditorActionHandler
import com.jetbrains.rdclient.services.IdeBackend

internal class FrontendEscapeHandlerAction(baseHandler: EditorActionHandler) : FrontendEditorActionHandler(
  IdeActions.ACTION_EDITOR_ESCAPE, baseHandler) {
  override fun backendIsEnabledForCaret(editor: Editor, caret: Caret?, dataContext: DataContext): Boolean {
    // first, try to ask backend if it should work
    val project = editor.project ?: return false
    // With no project or no backend instance, the handler reports disabled and does not try the
    // local fallback.
    val backend = IdeBackend.tryGetInstance(project) ?: return false

    val backendResult = backend.isEscapeAvailable()
    if (backendResult != null)
      // A true answer from the backend must still pass the inherited check, while false ends the
      // decision here.
      return backendResult && super.backendIsEnabledForCaret(editor, caret, dataContext)

    // if it fails somehow, try to get the state of the action as would be on a local mode
    val presentations = PresentationFactory()
    val action = BackendAction(frontendId)
    // Expanding the group writes the action's presentation into the factory, so the enabled flag
    // is read back from it afterwards.
    Utils.expandActionGroup(DefaultActionGroup(action), presentations, dataContext, "unknown",
                            ActionUiKind.NONE)
    return presentations.getPresentation(action).isEnabled
  }
}
