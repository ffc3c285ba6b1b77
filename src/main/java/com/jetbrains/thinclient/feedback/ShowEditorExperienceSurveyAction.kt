/*
 * Test-only action that triggers the editor-experience survey notification for the current
 * project. It is offered only when a project is present, which keeps the non-null assertion in
 * actionPerformed valid.
 */
package com.jetbrains.thinclient.feedback

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import org.jetbrains.annotations.TestOnly

@TestOnly
internal class ShowEditorExperienceSurveyAction: DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    // Hiding the action without a project guarantees that e.project is non-null when
    // actionPerformed runs.
    e.presentation.isEnabledAndVisible = e.project != null

  }

  override fun actionPerformed(e: AnActionEvent) {
    EditorExperienceSurvey().showNotification(e.project!!, true)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // update only reads the project from the event, so it can run on a background thread.
    return ActionUpdateThread.BGT
  }
}
