/*
 * App-level service that owns a lifetime for the unattended host, nested under the service's own
 * lifetime. Before the app closes in remote-dev-host mode, it notifies the controller client
 * inside a telemetry span. The notification job runs on that lifetime while UI events keep being
 * pumped. Only afterwards is the lifetime terminated.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.IdeEventQueue
import com.intellij.idea.AppMode
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceIfCreated
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.impl.pumpEventsForHierarchy
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import com.jetbrains.rd.platform.util.applicationOrNull
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.ui.notification.notifyControllerAboutHostClose
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

@Service(Service.Level.APP)
internal class UnattendedHostLifetimeService : LifetimedService() {
  /**
   * Ends when the service lifetime ends, or earlier when appWillBeClosed terminates it.
   */
  val unattendedLifetime: LifetimeDefinition = serviceLifetime.createNested()

  private fun appWillBeClosed(
    isRestart: Boolean,
  ) {
    logger<UnattendedHostLifetimeService>().info("Unattended host will be closed soon")
    TelemetryManager.getTracer(RDCT).spanBuilder("rdct.host.shutdown.notifying.client").use {
      // Launched on unattendedLifetime, so the termination below must come after pumping finishes;
      // ending the lifetime first would cancel the notification.
      val syncJob = unattendedLifetime.launch(UnattendedHostLifetimeServiceAppWillBeClosedSyncJobClosure1x1(isRestart, this))
      // keep pumping events until the client notification job is done
      IdeEventQueue.getInstance().pumpEventsForHierarchy(UnattendedHostLifetimeServiceAppWillBeClosedClosure1x1(syncJob))
    }

    // The lifetime may already have ended elsewhere, so it is terminated only when still alive.
    if (unattendedLifetime.isAlive) {
      logger<UnattendedHostLifetimeService>().info("Unattended host lifetime is terminated on app closing")
      unattendedLifetime.terminate()
    }
    else {
      logger<UnattendedHostLifetimeService>().info("Unattended host lifetime was already terminated on app closing")
    }
  }

  /**
   * With no application or no controller session, nothing is sent and only a warning is logged.
   */
  internal suspend fun notifyClientOnExit(terminationReason: UnattendedHostTerminationReason) {
    val app = applicationOrNull
    val session = app?.let { getControllerSessionOrNull(it) }
    if (session != null) {
      session.notifyControllerAboutHostClose(unattendedLifetime, terminationReason)
    }
    else {
      logger<UnattendedHostLifetimeService>().warn("Unattended host controller session is not found, client will not be notified about exit")
    }
  }

  class Listener : AppLifecycleListener {
    override fun beforeAppWillBeClosed(isRestart: Boolean) {
      // Outside remote-dev-host mode the listener does nothing.
      if (!AppMode.isRemoteDevHost()) return

      // serviceIfCreated keeps shutdown from creating the service. If it was never created, no
      // client is notified.
      serviceIfCreated<UnattendedHostLifetimeService>()?.appWillBeClosed(isRestart)
    }
  }
}
