/*
 * Opens the patch engine diagnostic dialog for the project in the action's data context, and does
 * nothing when there is no project.
 */
package com.jetbrains.rdclient.diagnostics

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.platform.util.project

class ShowPatchEngineDiagnosticDialog : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    e.dataContext.project?.let {
      PatchEngineDiagnosticDialog(it).show()
    }
  }
}
