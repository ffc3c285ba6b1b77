/*
 * Wraps a backend action as an editor tooltip action. Both running it and showing all actions
 * first move the caret to the stored offset, so the backend action and the intention handler act
 * at the spot the tooltip describes.
 */
package com.jetbrains.thinclient.quickDoc

import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.TooltipAction
import com.intellij.openapi.util.NlsActions
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rdclient.actions.base.BackendAction
import java.awt.event.InputEvent

class ThinClientTooltipAction(
  backendActionId: String,
  @NlsActions.ActionText val actionText: String,
  private val myActualOffset: Int
) : TooltipAction {
  val action = BackendAction(backendActionId)

  override fun getText(): String {
    return actionText
  }

  override fun execute(editor: Editor, event: InputEvent?) {
    editor.caretModel.moveToOffset(myActualOffset)
    // The event uses the IntentionMenu place and the editor's own data context; the cast throws if
    // the editor is not an EditorEx.
    val actionEvent = AnActionEvent.createFromInputEvent(event, "IntentionMenu", null, (editor as EditorEx).dataContext)

    action.actionPerformed(actionEvent);
  }

  override fun showAllActions(editor: Editor) {
    editor.caretModel.moveToOffset(myActualOffset)
    // Without a project or PSI file, the caret has still moved, but no intentions are shown.
    val project = editor.project ?: return
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return

    ShowIntentionActionsHandler().invoke(project, editor, psiFile);
  }
}
