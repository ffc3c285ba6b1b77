/*
 * Opens the completion latency report dialog for the project in the event's data context, and does
 * nothing when no project is present.
 */
package com.jetbrains.thinclient.internal

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction

class ThinClientCompletionLatencyReportAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT) ?: return

    ThinClientCompletionLatencyReportDialog(project).show()
  }
}
