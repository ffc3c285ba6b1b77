// Stand-in for the host platform's Quick Documentation action: it shows the documentation of the
// first target the documentation target provider gives at the editor's caret (computed on a pooled
// thread, as the popup fills in the background).
package com.intellij.codeInsight.documentation.actions

import com.intellij.lang.documentation.ide.IdeDocumentationTargetProvider
import com.intellij.lang.documentation.ide.impl.DocumentationManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiDocumentManager

class ShowQuickDocInfoAction : AnAction("Quick Documentation") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null && e.getData(CommonDataKeys.EDITOR) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return
    val target = IdeDocumentationTargetProvider.getInstance(project).documentationTargets(editor, file, editor.caretModel.offset).firstOrNull() ?: return
    ApplicationManager.getApplication().executeOnPooledThread { DocumentationManager.getInstance(project).showDocumentation(target) }
  }
}
