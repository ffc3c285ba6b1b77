/*
 * Startup activity run for each opened project, so the widgets manager exists early.
 */
package com.jetbrains.thinclient.ui

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager

/**
 * Project activity that just initializes the [StatusBarWidgetsManager] service.
 */
private class ThinClientActivateStatusBarWidgets : ProjectActivity {
  override suspend fun execute(project: Project) {
    // The returned instance is discarded; only the lookup, which creates the service, matters.
    project.service<StatusBarWidgetsManager>()
  }
}
