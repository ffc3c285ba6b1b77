/*
 * Editor action that turns debug mode on or off in the markup diagnostics of the current document.
 * update enables it only when the debug flag has a value, and actionPerformed flips the flag and
 * relabels the action.
 */
package com.jetbrains.rdclient.daemon.diagnostics

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.DumbAware
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rd.util.reactive.hasValue

class ToggleMarkupDebugModeAction : AnAction(), DumbAware {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT
  override fun update(e: AnActionEvent) {
    val presentation: Presentation = e.presentation
    // Each early return leaves the presentation as it was.
    val project = e.project ?: return
    val dataContext = e.dataContext
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
    val document = editor.document
    val markupDiagnostics = MarkupDiagnosticsExtension.getDiagnostics(project, document) ?: return

    // Disabled while the flag has no value; MarkupDiagnosticsExtension sets false on creation.
    if (!markupDiagnostics.isDebugMode.hasValue) {
      presentation.isEnabled = false
    }
    else presentation.isEnabled = true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val dataContext = e.dataContext
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
    val document = editor.document
    // The !! throws when no diagnostics are found for this project and document.
    val markupDiagnostics = MarkupDiagnosticsExtension.getDiagnostics(project, document)!!
    // An unset flag counts as false here, so it is then set to true.
    val hasTrueValue = markupDiagnostics.isDebugMode.hasTrueValue
    val actionText = if (hasTrueValue) "Disable" else "Enable"
    // The text names the change made in this call: if the flag was false, the text becomes "Enable
    // Debug Mode" and the flag becomes true.
    templatePresentation.text = "$actionText Debug Mode"
    markupDiagnostics.isDebugMode.set(!hasTrueValue)
  }
}
