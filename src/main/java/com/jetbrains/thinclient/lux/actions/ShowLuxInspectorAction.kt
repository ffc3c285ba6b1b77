/*
 * Opens the Lux inspector dialog when the action runs, deferring creation and display to the Swing
 * event thread via invokeLater.
 */
package com.jetbrains.thinclient.lux.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.SwingUtilities

class ShowLuxInspectorAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        SwingUtilities.invokeLater {
            LuxInspectorDialog().show()
        }
    }
}
