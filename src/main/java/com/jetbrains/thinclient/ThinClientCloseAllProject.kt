/*
 * Thin-client close-all action that ends the whole client session instead of closing projects one
 * by one. It is offered only when several projects are open. Frontend customizers may first ask
 * the user and cancel. Otherwise a termination request with a fixed message is fired through
 * ThinClientTerminateSessionService.
 */
package com.jetbrains.thinclient

import com.intellij.ide.actions.CloseProjectsActionBase
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.frontend.split.FrontendApplicationCustomizer
import com.intellij.platform.frontend.split.connection.termination.ThinClientConnectionTerminationAction
import com.jetbrains.thinclient.connection.ThinClientTerminateSessionService

class ThinClientCloseAllProject : CloseProjectsActionBase() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  protected override fun shouldShow(e: AnActionEvent): Boolean {
    // With one open project the action is hidden, for example; two or more show it.
    return ProjectManager.getInstance().openProjects.size > 1
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Throws if the event carries no project.
    val project = e.project!!
    // computeSafeIfAny stops at the first non-null result, and the lambda always yields a Boolean,
    // so the first customizer decides. With no customizers the result is null and closing goes
    // ahead.
    if (FrontendApplicationCustomizer.EP.computeSafeIfAny { !it.askUserAboutClosing(project) } == true) {
      return
    }

    ThinClientTerminateSessionService.getInstance().requestTerminationSignal.fire(object : ThinClientConnectionTerminationAction {
      override val message: String
        get() {
          return "User closed All projects"
        }

      override suspend fun runAfterTermination() {}
    })
  }

  /**
   * Every project counts as closable.
   */
  protected override fun canClose(project: Project, currentProject: Project): Boolean = true
}
