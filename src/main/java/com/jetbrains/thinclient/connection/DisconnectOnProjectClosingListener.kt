/*
 * Ends the thin-client session when a project closes, but only while both the session lifetime and
 * the project's handler lifetime are still alive. SessionListener subscribes one listener per app
 * session to project-close events, using a disposable nested in that session's lifetime. On the
 * controller process, the backend is told which project closed unless quitting is confirmed, and
 * termination is requested only when no other project remains open. On other processes, any
 * project close requests termination.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.platform.frontend.split.connection.termination.ThinClientConnectionTerminationAction
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.codeWithMeConnectionExtModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.frontendAppSession
import com.jetbrains.thinclient.unattendedHost.closeNotification.UnattendedHostClientApplicationListener

internal class DisconnectOnProjectClosingListener(private val lifetime: Lifetime) : ProjectCloseListener {
  override fun projectClosed(project: Project) {
    if (lifetime.isNotAlive) return

    // A missing handler lifetime is logged as an error and the close is ignored. A handler
    // lifetime that has already ended is ignored silently.
    val projectHandlerLifetime = project.getUserData(projectHandlerLifetimeKey)
    if (projectHandlerLifetime == null) {
      logger<DisconnectOnProjectClosingListener>().error("Project handler lifetime not found for project ${project.name}")
      return
    }
    if (projectHandlerLifetime.isNotAlive) return

    if (FrontendProcessInfo.isController()) {
      // Let the backend know the project is being closed,
      // unless the whole application is quitting.
      val isQuitRequested = UnattendedHostClientApplicationListener.isQuitConfirmed()
      if (!isQuitRequested) {
        frontendAppSession.protocol.codeWithMeConnectionExtModel.closeProject.fire(project.rdProjectId)
      }

      // Prevent thin client termination if not all projects are closed.
      val allProjectsAreClosed = ProjectManager.getInstance().openProjects.all { it == project }
      // With projects A and B open, closing A still finds B, so the session stays up. An empty
      // project list also passes the check.
      if (!allProjectsAreClosed) return
    }

    // The action only carries a message, and runAfterTermination does nothing.
    ThinClientTerminateSessionService.getInstance().requestTerminationSignal.fire(
      object : ThinClientConnectionTerminationAction {
        override val message: String
          get() = "User closed the project: ${project.name}"

        override suspend fun runAfterTermination(): Unit = Unit
      }
    )
  }

  internal class SessionListener : ClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      application.messageBus.connect(lifetime.createNestedDisposable())
        .subscribe(ProjectCloseListener.TOPIC, DisconnectOnProjectClosingListener(lifetime))
    }
  }
}
