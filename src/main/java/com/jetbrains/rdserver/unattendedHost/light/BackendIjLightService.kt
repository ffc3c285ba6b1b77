/*
 * An application-wide service that keeps the ijLight backend flag and serves the client's request
 * to open a light project. For each remote client app session, a listener registers a suspend
 * handler for `initLightProject` on the EDT, and that handler calls `openLightProject`.
 * `openLightProject` closes any projects already open, asks the unattended host manager to open
 * the requested path under the given ids, and replies with a Boolean. The flag is set once through
 * `enterIjLightBackendMode`, and no code here sets it back to false.
 */
package com.jetbrains.rdserver.unattendedHost.light

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.rd.util.setSuspend
import com.intellij.platform.project.ProjectId
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.ijLightModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.startup.setIsRdLightBackend
import com.jetbrains.rdserver.unattendedHost.connection.LightProjectIds
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import kotlinx.coroutines.Dispatchers

@Service(Service.Level.APP)
internal class BackendIjLightService {
  /**
   * Read by `IjLightWelcomeScreenSuppressorHandler`. Only `enterIjLightBackendMode` changes it,
   * and only to true.
   */
  var isIjLightBackend = false
    private set

  fun enterIjLightBackendMode() {
    logger<BackendIjLightService>().info("Enter ijLight mode")
    isIjLightBackend = true
  }


  /**
   * Its result is the reply to the client's `initLightProject` call: false when the host manager
   * returns no project, true otherwise.
   */
  private suspend fun openLightProject(session: ClientAppSession, path: String, rdProjectId: RdProjectId, kernelProjectId: String): Boolean {
    logger<BackendIjLightService>().info("Light project requested: $path, rdProjectId: $rdProjectId, kernelProjectId: $kernelProjectId")

    val projectManager = ProjectManager.getInstance()

    // Copied to a list first, so the loop below works on a fixed set while projects are being
    // closed.
    val openProjects = projectManager.openProjects.toList()
    if (openProjects.isNotEmpty()) {
      logger<BackendIjLightService>().warn("There are pre-existing projects! $openProjects")
      // Runs on the EDT, because the handler is registered with `Dispatchers.EDT`.
      writeIntentReadAction {
        openProjects.forEach { projectManager.closeAndDispose(it) }
      }
    }

    val hostManager = UnattendedModeManagerImpl.instance
    val projectIds = LightProjectIds(rdProjectId = rdProjectId, kernelProjectId = ProjectId.deserializeFromString(kernelProjectId))
    val project = hostManager.openLightProject(
      projectPath = path,
      lightProjectIds = projectIds
    )

    if (project == null) {
      logger<BackendIjLightService>().warn("Failed to open the project: $path")
      return false
    } else {

      // The light-backend flag is cleared on the project when the client session ends, not when
      // the project closes.
      session.lifetime.onTermination {
        logger<BackendIjLightService>().info("Disable ijLight mode for the $project")
        project.setIsRdLightBackend(false)
      }
      return true
    }
  }

  internal class MySessionListener : RemoteClientSessionListener {

    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      val protocol = session.protocol

      // Registered again for each initialized session, and each handler calls back with its own
      // `session`.
      protocol.ijLightModel.initLightProject.setSuspend(Dispatchers.EDT) { _, request ->
        service<BackendIjLightService>().openLightProject(session = session,
                                                          path = request.path,
                                                          rdProjectId = request.rdProjectId,
                                                          kernelProjectId = request.kernelProjectId)
      }
    }
  }
}
