/*
 * A client-side action that collects zipped logs; it always reports that remote logs can be
 * collected and hands collection to collectLogsFromClient.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.diagnostics.CollectZippedLogsWithRemoteActionBase
import com.jetbrains.thinclient.unattendedHost.controlCenter.UnattendedHostMenuLabelAction
import java.io.File

class ClientCollectZippedLogsWithRemoteAction : CollectZippedLogsWithRemoteActionBase(), DumbAware {
    /**
     * Presentation updates run on a background thread rather than the event dispatch thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        // The icon changes only in the unattended host menu; elsewhere update leaves the
        // presentation untouched.
        if (e.place == UnattendedHostMenuLabelAction.ACTION_PLACE) {
            // Copying from an edited clone swaps the icon and keeps the other presentation
            // properties.
            e.presentation.copyFrom(e.presentation.clone().apply {
                icon = AllIcons.Actions.Preview
            })
        }
    }

    override suspend fun collectLogs(project: Project?, collectClientLogs: Boolean): File? = collectLogsFromClient(project, collectClientLogs)
    override fun canCollectRemoteLogs(project: Project?): Boolean = true
}
