// Stand-in for the host platform's Alt+Enter popup of an editor: it runs the "ShowIntentionActions"
// action in the editor's data context.
package com.intellij.codeInsight.intention.impl

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class ShowIntentionActionsHandler {
  fun invoke(project: Project, editor: Editor, file: PsiFile) {
    val action = ActionManager.getInstance().getAction("ShowIntentionActions") ?: return
    val dataContext = (editor as? EditorEx)?.dataContext ?: return
    ActionUtil.performAction(action, AnActionEvent.createFromAnAction(action, null, "IntentionMenu", dataContext))
  }
}
