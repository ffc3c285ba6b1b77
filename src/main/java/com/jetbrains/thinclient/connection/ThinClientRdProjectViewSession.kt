/*
 * Drives the frontend's view of the backend's solutions over an Rd protocol. For each solution
 * entry the backend adds, it launches an EDT coroutine that opens a matching project, and it
 * tracks these opens so that a backend focus request waits until none are in flight. Closing is
 * wired both ways: a backend close signal, or the end of the project handler lifetime, fires the
 * solution's close, removes the entry from the model and force-closes the local project. The
 * session suspends until its coroutine is cancelled, then terminates its lifetime definition. It
 * also initializes Eel with a 30-second limit and formats project titles.
 */
package com.jetbrains.thinclient.connection

import com.intellij.ide.impl.ProjectUtil
import com.intellij.internal.statistic.SmartModeTransitionPhase
import com.intellij.internal.statistic.SmartModeTransitionPhaseListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.TransactionGuard
import com.intellij.openapi.application.TransactionGuardImpl
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.WindowManagerImpl
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.frontend.split.connection.FrontendProjectKeys
import com.intellij.platform.frontend.split.connection.ProtocolConnectionData
import com.intellij.platform.util.coroutines.childScope
import com.intellij.rd.eel.rpc.RdEelDescriptor
import com.intellij.remoteDev.tests.isDistributedTestMode
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.util.application
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdCodeWithMeProject
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.RdSolutionCloseOptions
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.platform.toProjectOrNull
import com.jetbrains.rd.platform.util.noReenter
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.threading.coroutines.withLifetime
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import io.opentelemetry.api.trace.StatusCode
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads the protocol stored under the frontend protocol key in the project's user data, and throws
 * IllegalStateException when none was stored.
 */
val Project.protocol: IProtocol
  get() = this.getUserData(FrontendProjectKeys.protocolKey) ?: error("Protocol is not set")

/** Key for storing the lifetime for the project */
internal val projectHandlerLifetimeKey = Key<Lifetime>("thinClient.project.projectHandlerLifetime")

/**
 * The constructor is private, so sessions are created only through the companion's viewSolutions.
 */
internal class ThinClientRdProjectViewSession private constructor(
  val protocolConnectionData: ProtocolConnectionData,
) {
  companion object {
    internal val logger = thisLogger()

    /**
     * Suspends for as long as the session runs; the instance method returns Nothing, so this ends
     * only by cancellation or an exception.
     */
    suspend fun viewSolutions(protocolConnectionData: ProtocolConnectionData) {
      ThinClientRdProjectViewSession(protocolConnectionData).viewSolutions()
    }
  }

  private val protocol = protocolConnectionData.protocol
  private val solutionModel: SolutionModel = protocol.solutionModel

  val dispatcher: IRdDispatcher = protocol.scheduler.asRdDispatcher

  // IDs of the open coroutines launched by viewSolutions that have not yet completed; focus
  // requests are deferred while it is non-empty.
  val openProjectTaskIds: MutableList<UUID> = mutableListOf()

  // Pending backend focus request, kept until focusProjectWindowIfNeeded runs with no opens in
  // flight.
  private var projectWindowToFocus: RdProjectId? = null

  private suspend fun viewSolutions(): Nothing {
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(SmartModeTransitionPhaseListener.TOPIC)
    // The phase is finished when the first solution entry arrives; if none ever arrives, it stays
    // open.
    publisher.phaseStarted(SmartModeTransitionPhase.REMDEV_BACKEND_PROJECT_LOADED)
    var projectLoadedReported = false

    val lifetimeDef = LifetimeDefinition()
    try {
      val lifetime = lifetimeDef.lifetime
      withContext(Dispatchers.EDT) {
        // A supervisor scope, so a failing open coroutine does not cancel its siblings or this
        // view.
        val launchScope = childScope("viewSolutions", supervisor = true)

        // The callback runs for every entry present and added, with a lifetime that ends when that
        // entry is removed from the map.
        solutionModel.solutions.view(lifetime) { solutionLifetime: Lifetime, solutionEntry: Map.Entry<Int, Solution> ->
          if (!projectLoadedReported) {
            projectLoadedReported = true
            publisher.phaseFinished(SmartModeTransitionPhase.REMDEV_BACKEND_PROJECT_LOADED)
          }

          logger.trace { "Received solution ${solutionEntry.value.projectId}" }
          val taskId = UUID.randomUUID()
          // Registered before launching, so a focus request that arrives while this project opens
          // is held back.
          openProjectTaskIds += taskId
          launchScope.launch(Dispatchers.EDT,
                             block = ThinClientRdProjectViewSessionViewSolutionsClosure2x1x1x2(solutionLifetime, this@ThinClientRdProjectViewSession, solutionEntry, taskId)
          ).invokeOnCompletion { throwable ->
            openProjectTaskIds -= taskId
            // A null throwable (normal completion) also passes this check, so both success and
            // failure retry any pending focus; with two opens in flight, focus happens only after
            // the second finishes.
            if (throwable !is CancellationException) {
              logger.trace { "Try to focus project window on open project task failure" }
              focusProjectWindowIfNeeded()
            }
          }
        }

        solutionModel.focusProjectWindow.adviseNotNull(lifetime) { projectId ->
          logger.trace { "Received focus request for project window $projectId"  }
          projectWindowToFocus = projectId
          // Clearing the property marks the request as consumed; adviseNotNull skips the resulting
          // null.
          solutionModel.focusProjectWindow.set(null)
          logger.trace { "Try to focus project window on focus request" }
          focusProjectWindowIfNeeded()
        }

        // Keeps this EDT context, and with it both subscriptions, alive until the caller cancels.
        awaitCancellation()
      }
    } finally {
      // Ends the view and focus subscriptions made with this lifetime, and the per-entry lifetimes
      // nested in the view.
      lifetimeDef.terminate()
    }
  }

  suspend fun handleNewSolution(solutionId: Int, solution: Solution, taskId: UUID) {
    // Binds a lifetime to the current coroutine and passes it to handleNewSolutionProject; note
    // the argument order there is solution before solutionId.
    withLifetime { projectHandlerLifetime -> handleNewSolutionProject(projectHandlerLifetime, solution, solutionId, this@ThinClientRdProjectViewSession, taskId) }
  }

  // Stores the handler lifetime on the project, then sets up two close paths: a backend close
  // fired with its own options, and termination of the lifetime, which closes with reuseIdeFrame
  // false.
  fun registerProjectCloseHandlers(closingProject: Project, solution: Solution, solutionId: Int, projectHandlerLifetime: Lifetime) {
    closingProject.putUserData(projectHandlerLifetimeKey, projectHandlerLifetime)
    solution.close.advise(projectHandlerLifetime) { options ->
      closeSolution(solutionId, solution, options, closingProject)
    }
    projectHandlerLifetime.onTermination {
      val options = RdSolutionCloseOptions(false)
      // Runs the close without cancellation checks and with write-intent access, since termination
      // callbacks can run from any context.
      Cancellation.executeInNonCancelableSection {
        WriteIntentReadAction.run {
          closeSolution(solutionId, solution, options, closingProject)
        }
      }
    }
  }

  // Firing solution.close re-enters this method through the handler advised in
  // registerProjectCloseHandlers; the body is wrapped in noReenter keyed on the project.
  private fun closeSolution(solutionId: Int, solution: Solution, options: RdSolutionCloseOptions, closingProject: Project) = noReenter(closingProject) {
    solution.close.fire(options)
    // Removing the entry ends that entry's lifetime in the view started by viewSolutions.
    solutionModel.solutions.remove(solutionId)
    if (!closingProject.isDisposed) {
      (TransactionGuard.getInstance() as TransactionGuardImpl).performUserActivity {
        closeProject(closingProject, options)
      }
    }
  }

  private fun closeProject(closedProject: Project, options: RdSolutionCloseOptions) {
    // With reuse, frame reuse is enabled only for the duration of the save and close, and it is
    // released by use afterwards.
    if (options.reuseIdeFrame) {
      (WindowManager.getInstance() as WindowManagerImpl).withFrameReuseEnabled().use {
        ProjectManagerEx.getInstanceEx().saveAndForceCloseProject(closedProject)
      }
    }
    else {
      ProjectManagerEx.getInstanceEx().saveAndForceCloseProject(closedProject)
    }
  }

  // Returns null at once in distributed test mode. Otherwise it traces the initialization in a
  // span: cancellation is rethrown without an error status, any other throwable marks the span as
  // an error, and the span is always ended.
  suspend fun runEelInitialization(descriptor: RdEelDescriptor): EelMachine? {
    if (application.isDistributedTestMode()) {
      return null
    }
    logger.info("Initializing Eel for descriptor=$descriptor")
    val tracer = TelemetryManager.getTracer(RDCT)
    val span = tracer.spanBuilder("rdct.client.connection.project.initializeEel").startSpan()
    val machine = try {
      span.makeCurrent().use {
        // Yields null instead of throwing when 30 seconds pass.
        withTimeoutOrNull(30.seconds, ThinClientRdProjectViewSessionRunEelInitializationMachineClosure1x1(descriptor))
      }
    } catch (e: CancellationException) {
      throw e
    } catch (t: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw t
    } finally {
      span.end()
    }
    // A null machine is only logged as an error; callers still receive null.
    if (machine == null) {
      logger.error("Failed to initialize Eel for descriptor=$descriptor within 30s (timeout or no resolver registered)")
    } else {
      logger.info("Eel initialized for descriptor=$descriptor, machine=$machine")
    }
    return machine
  }

  fun getProjectName(rdCodeWithMeProject: RdCodeWithMeProject): String {
    // Each regex match is replaced by an underscore; remote dev sessions use the result as-is,
    // while others wrap it in the bundle's title message.
    val escapedName = rdCodeWithMeProject.projectName.replace(RdConstants.notAllowedNameCharactersRegex, "_")
    return if (protocolConnectionData.connectionData.isRemoteDev) escapedName
    else PlatformFrontendSplitBundle.message("project.title.cwm", escapedName)
  }

  fun focusProjectWindowIfNeeded() {
    logger.trace { "focusProjectWindowIfNeeded: openProjectTaskIds.size=${openProjectTaskIds.size} projectWindowToFocus=${projectWindowToFocus}" }
    // Focus is only requested once no project is still being opened
    if (openProjectTaskIds.isEmpty()) {
      // The request is cleared even when the id maps to no open project, so a stale id is not
      // retried.
      projectWindowToFocus?.toProjectOrNull()?.let {
        logger.trace { "Request focus for project $it" }
        ProjectUtil.focusProjectWindow(it)
        // Logs the active project after queued events have run, to trace whether focus took
        // effect.
        application.invokeLater{ logger.trace { "Active project after requesting focus: ${ProjectUtil.getActiveProject()}" } }
      }
      projectWindowToFocus = null
    }
  }
}
