/*
 * Connects a solution announced by the backend to a frontend project, either by adopting a light
 * project that is already open or by opening a new one. For a light project, the open project with
 * the matching rd project id gets close handlers and is moved onto a backend session. A
 * code-with-me solution gets a local project directory and an OpenProjectTask whose beforeInit
 * hook tags the project with its ids, remote base path and eel descriptor; the project is then
 * opened off the EDT. After opening, the eel machine is attached, the task id is dropped, the
 * window is focused and listeners learn that the session is up.
 */
package com.jetbrains.thinclient.connection

import com.intellij.ide.RecentProjectsManagerBase
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.impl.CloseProjectWindowHelper
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.provider.setEelDescriptor
import com.intellij.platform.eel.provider.setEelMachine
import com.intellij.platform.eel.provider.setRemoteProjectBaseNioPath
import com.intellij.platform.frontend.split.base.core.ThinClientProjectUtil
import com.intellij.platform.frontend.split.connection.FrontendProjectKeys
import com.intellij.platform.frontend.split.connection.LightModeProjectMigration
import com.intellij.platform.frontend.split.connection.util.ThinClientProjectConnectionUtil
import com.intellij.platform.ide.diagnostic.startUpPerformanceReporter.FUSProjectHotStartUpMeasurer
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.setNewProjectId
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.rd.eel.rpc.RdEelDescriptor
import com.jetbrains.rd.ide.model.RdCodeWithMeProject
import com.jetbrains.rd.ide.model.RdLightProject
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.platform.setRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.connection.ThinClientRdProjectViewSession.Companion.logger
import com.jetbrains.thinclient.welcomeScreen.ThinClientWelcomeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.util.UUID

/**
 * Both successful paths suspend until the handler's coroutine is cancelled, so what they register
 * lives as long as the handler; taskId is removed from session.openProjectTaskIds once the open
 * attempt finishes.
 */
internal suspend fun CoroutineScope.handleNewSolutionProject(
  projectHandlerLifetime: Lifetime,
  solution: Solution,
  solutionId: Int,
  session: ThinClientRdProjectViewSession,
  taskId: UUID,
) {
  val solutionDescription = solution.solutionOpenStrategy.description

  if (solutionDescription is RdLightProject) {
    // Light solutions are expected to carry a negative id; this check only fires when JVM
    // assertions are enabled.
    assert(solutionId < 0)
    val openProjects = ProjectManager.getInstance().openProjects
    // Matches by the rd project id stamped on the project; if several match, the first one in
    // openProjects is used.
    val project = openProjects.firstOrNull { it.getRdProjectId() == solution.projectId }

    if (project != null) {
      session.registerProjectCloseHandlers(project, solution, solutionId, projectHandlerLifetime)
      migrateLightProject(project, solution, session)
      // Keep the close handlers registered until the handler is cancelled
      awaitCancellation()
    }
    else {
      // With no match, control falls through to the solution type check below instead of returning
      // here.
      logger.warn("Project is not found for ${solution.projectId}")
    }
  }
  if (solutionDescription !is RdCodeWithMeProject) {
    logger.error("Unsupported solution type: $solutionDescription")
    return
  }
  TelemetryManager
    .getTracer(RDCT)
    .spanBuilder("rdct.client.connection.project")
    .use {
      // The local project directory is derived from the solution's project id and serves as the
      // path handed to the open step.
      val projectFile: Path = ThinClientProjectUtil.createProjectDir(solution.projectId)
      // Shared by the beforeOpen closure and the EDT step below, so both act on the same lifetime.
      val projectLoadLifetimeDef = LifetimeDefinition()

      val descriptor: RdEelDescriptor = run {
        // Case-insensitive match on the host OS name, for example "Windows Server" gives Windows,
        // while "Linux" or "macOS" give Posix.
        val osFamily = if (solutionDescription.hostOsName.lowercase().contains("windows")) EelOsFamily.Windows else EelOsFamily.Posix
        // Takes the text before the first colon, so "m1:proj" gives "m1"; an id with no colon is
        // used whole.
        val machineId = solution.projectId.value.substringBefore(':')
        RdEelDescriptor(osFamily, machineId)
      }
      val openProjectTask = OpenProjectTask {
        projectName = session.getProjectName(solutionDescription)
        // The project counts as existing only when persisted settings are enabled in the registry
        // and the directory already holds a valid project; otherwise it is opened as new.
        isNewProject = !(Registry.`is`("rdct.persist.project.settings", false) && ProjectUtil.isValidProjectPathAsync(projectFile))
        useDefaultProjectAsTemplate = false
        showWelcomeScreen = ThinClientWelcomeManager.shouldShowWelcomeFrame
        createModule = false
        // Runs before the project initializes, so components created during init already see the
        // rd id, kernel project id, remote base path and eel descriptor.
        beforeInit = { project ->
          TelemetryManager
            .getTracer(RDCT)
            .spanBuilder("rdct.client.connection.project.init")
            .use {
              logger.info("Before project initialization: $project")
              project.setRdProjectId(solution.projectId)
              project.setNewProjectId(ProjectId.deserializeFromString(solutionDescription.kernelProjectId))

              ThinClientProjectConnectionUtil.initRemoteProject(project, solution)
              project.putUserData(FrontendProjectKeys.projectRdCodeWithMe, solutionDescription)

              project.setRemoteProjectBaseNioPath(solutionDescription.hostProjectBasePath)
              project.setEelDescriptor(descriptor)

              // Registering here covers the project from initialization on, before the open call
              // returns.
              session.registerProjectCloseHandlers(project, solution, solutionId, projectHandlerLifetime)
            }
        }
        beforeOpen = ThinClientRdProjectViewSessionHandleNewSolutionOpenProjectTaskClosure2x1x1x2(solution, session, projectLoadLifetimeDef)
      }

      // Runs the session step on the EDT under non-modal modality before the project is opened.
      withContext(Dispatchers.EDT + ModalityState.nonModal().asContextElement(),
                  ThinClientRdProjectViewSessionHandleNewSolutionClosure2x1x1(session, projectLoadLifetimeDef))
      logger.trace { "[project] start opening project" }
      // Opening happens on the default dispatcher and can yield null, which is handled at the end.
      val openedProject = withContext(Dispatchers.Default + FUSProjectHotStartUpMeasurer.contextElementForRemDevWorkaround,
                                      ThinClientRdProjectViewSessionHandleNewSolutionProjectClosure2x1x1(projectFile, openProjectTask))
      // Eel initialization runs whether or not opening succeeded; the machine is attached only
      // when both results are present.
      val machine = session.runEelInitialization(descriptor)
      if (machine != null && openedProject != null) {
        openedProject.setEelMachine(machine)
      }
      logger.trace { "[project] finished opening project. openedProject=$openedProject" }

      // Dropped even when opening failed, so the task is no longer tracked as pending.
      session.openProjectTaskIds.remove(taskId)
      logger.trace { "Try to focus project window on open project task completion" }
      session.focusProjectWindowIfNeeded()

      if (openedProject != null) {
        // Keeps the thin-client project out of the recent projects list.
        RecentProjectsManagerBase.getInstanceEx().setProjectHidden(openedProject, true)
        CloseProjectWindowHelper.SHOW_WELCOME_FRAME_FOR_PROJECT.set(openedProject, ThinClientWelcomeManager.shouldShowWelcomeFrame)
        val frontendProjectSession = openedProject.frontendProjectSession
        val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(ClientSessionListener.TOPIC)
        // Notification and the loaded span run under the project session's lifetime.
        frontendProjectSession.getLifetime().run {
          publisher.projectSessionInitialized(this, frontendProjectSession)

          TelemetryManager
            .getTracer(RDCT)
            .spanBuilder("rdct.client.connection.project.is.loaded")
            .startSpan()
            .end()
          awaitCancellation()  // Prevent running finally block now
        }
      }
      else {
        // No listener is notified and the span completes without the loaded marker.
        logger.error("ProjectManager.openProject returned null project")
      }
    }
}

/**
 * The light project gets its session on the solution the backend serves for it, as an opened project
 * does, and the migrations move its parts (its editor tabs) over to the backend's.
 */
private suspend fun migrateLightProject(project: Project, solution: Solution, session: ThinClientRdProjectViewSession) {
  // Order matters: the remote project is initialized, then its session is created and opening is
  // finished, so frontendProjectSession is available below.
  ThinClientProjectConnectionUtil.initRemoteProject(project, solution)
  ThinClientProjectConnectionUtil.createProjectSession(project, solution)
  ThinClientProjectConnectionUtil.finishRemoteProjectOpening(project, solution, session.protocolConnectionData)
  val projectSession = project.frontendProjectSession
  ApplicationManager.getApplication().messageBus.syncPublisher(ClientSessionListener.TOPIC).projectSessionInitialized(projectSession.getLifetime(), projectSession)
  // Migrations run only after listeners have been told the session is initialized.
  LightModeProjectMigration.EP_NAME.extensionList.forEach { it.migrateProject(projectSession) }
}
