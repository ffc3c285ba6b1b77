/*
 * Runs the per-project step of opening a remote solution: it creates the project session, finishes
 * remote opening inside a telemetry span, then ends the project-load lifetime. It returns true on
 * success; any failure propagates instead of yielding false.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.connection.util.ThinClientProjectConnectionUtil
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import io.opentelemetry.api.trace.StatusCode
import java.util.concurrent.CancellationException

internal class ThinClientRdProjectViewSessionHandleNewSolutionOpenProjectTaskClosure2x1x1x2(
  private val solution: Solution,
  private val session: ThinClientRdProjectViewSession,
  private val projectLoadLifetimeDef: LifetimeDefinition,
) : suspend (Project) -> Boolean {
  override suspend fun invoke(project: Project): Boolean {
    // The session is created before the span starts, so it is not timed and its failures never set
    // the span's status.
    ThinClientProjectConnectionUtil.createProjectSession(project, solution)
    val telemetry = TelemetryManager.getTracer(RDCT).spanBuilder("rdct.client.connection.project.open").startSpan()
    return try {
      telemetry.makeCurrent().use {
        ThinClientProjectConnectionUtil.finishRemoteProjectOpening(project, solution, session.protocolConnectionData)
        telemetry.addEvent("client.is.ready.for.exts.registration")
        // The lifetime is terminated only after opening completes and the readiness event is
        // recorded.
        projectLoadLifetimeDef.terminate()
        ThinClientRdProjectViewSession.logger.info("projectComponentsInitialized: $project")
      }
      true
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      telemetry.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      telemetry.end()
    }
  }
}
