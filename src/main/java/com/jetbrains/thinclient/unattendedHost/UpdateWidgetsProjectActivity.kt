/*
 * Refreshes the write-locks and connection status bar widgets when a project starts. It runs on
 * the EDT and looks up the project's status bar first. If there is none, nothing happens.
 * Otherwise it asks the project's StatusBarWidgetsManager to update both widget factories in turn.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.jetbrains.thinclient.connection.ThinClientConnectionIndicatorFactory
import com.jetbrains.thinclient.internal.ThinClientWriteLocksIndicatorFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UpdateWidgetsProjectActivity : ProjectActivity {

    override suspend fun execute(project: Project) {
        // ModalityState.any() lets this block run even while a modal dialog is open, instead of
        // waiting for it to close.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            // A frame without a status bar has no widgets to refresh.
            if (WindowManager.getInstance().getStatusBar(project) == null) return@withContext
            val statusBarWidgetsManager = project.service<StatusBarWidgetsManager>()

            statusBarWidgetsManager.updateWidget(ThinClientWriteLocksIndicatorFactory::class.java)
            statusBarWidgetsManager.updateWidget(ThinClientConnectionIndicatorFactory::class.java)
        }
    }
}
