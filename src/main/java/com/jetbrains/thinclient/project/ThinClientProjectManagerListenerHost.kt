/*
 * When a project begins closing, before it is saved, fires the backend solution's
 * closingProjectBeforeSave signal. The call runs at once on the UI thread, and from any other
 * thread it is queued to the UI thread.
 */
package com.jetbrains.thinclient.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.thinclient.RemoteBackend

internal class ThinClientProjectManagerListenerHost : ProjectManagerListener {
  override fun projectClosingBeforeSave(project: Project) {
    UIUtil.invokeLaterIfNeeded {
      RemoteBackend.getInstance(project)
        .solution
        .closingProjectBeforeSave
        .fire()
    }
  }
}
