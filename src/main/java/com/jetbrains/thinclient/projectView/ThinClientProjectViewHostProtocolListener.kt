/*
 * Connects the protocol's Project View model to the client when its extension is created. Async
 * panes get a pane binding registered in the host. For backend-driven panes, each new control
 * value creates a Project View pane that replaces any pane with the same id, and the view switches
 * to it when the pane is marked default. The activate signal opens the Project View tool window,
 * optionally on a given pane, and focusProjectWindow brings the project window forward.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.ide.impl.ProjectUtil
import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.ProjectViewImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.codeWithMe.model.ProjectViewModel
import com.jetbrains.codeWithMe.model.RdProjectViewAsyncPane
import com.jetbrains.codeWithMe.model.RdProjectViewBePane
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

internal class ThinClientProjectViewHostProtocolListener : SolutionExtListener<ProjectViewModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: ProjectViewModel) {
    val project = session.project

    // Each pane gets its own paneLifetime, so its binding and control subscription end when that
    // pane is removed from the model.
    model.panes.view(lifetime) { paneLifetime, _, pane ->
      if (pane is RdProjectViewAsyncPane) {
        val paneBinding = ThinClientProjectViewPaneBinding(paneLifetime, project, pane)
        ThinClientProjectViewHost.getInstance(project).addUniquePaneBinding(paneLifetime, paneBinding)
      }
      if (pane is RdProjectViewBePane) {
        pane.control.advise(paneLifetime) { control ->
          val viewProjectPane = ThinClientProjectViewPaneOnBeControl(project, paneLifetime, control, pane)
          val projectView = ProjectView.getInstance(project)
          // A new control value replaces the pane already registered under the same id instead of
          // adding a duplicate.
          val oldProjectView = projectView.getProjectViewPaneById(viewProjectPane.id)
          if (oldProjectView != null) {
            projectView.removeProjectPane(oldProjectView)
          }

          // The ProjectViewImpl overload takes an extra argument, passed as true; other
          // implementations use the one-argument form.
          if (projectView is ProjectViewImpl) {
            projectView.addProjectPane(viewProjectPane, true)
          }
          else {
            projectView.addProjectPane(viewProjectPane)
          }

          if (pane.isDefaultPane) {
            projectView.changeView(viewProjectPane.id)
          }
        }
      }
    }

    model.activate.advise(lifetime) { paneId: String? ->
      val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.PROJECT_VIEW)
      // The pane switch runs in the activation callback; a null paneId only activates the window,
      // and nothing happens if the tool window is missing.
      toolWindow?.activate {
        if (paneId != null) {
          ProjectView.getInstance(project).changeView(paneId)
        }
      }
    }

    model.focusProjectWindow.advise(lifetime) { forceIfInBackground ->
      ThreadingAssertions.assertEventDispatchThread()
      ProjectUtil.focusProjectWindow(project, forceIfInBackground)
    }
  }
}
