/*
 * Connects a client-chosen port to the host's built-in server for each remote session. It waits
 * for the first non-null session model. It then reads the host server's state and, only if port
 * updates are allowed and the server is enabled, sends the host a free client port. It listens for
 * the host's reply: a success resets the retry counter and closes the synchronizer's socket, and
 * an error either sends a new port or passes the failure to a background job.
 */
package com.jetbrains.thinclient.unattendedHost.builtinServer

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.rd.util.launchBackground
import com.jetbrains.rd.framework.impl.startAndAdviseSuccess
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Used as a suspend function value; invoke is called with the coroutine scope that runs it.
 */
internal class ThinClientBuiltInServerPortSynchronizerInitBuiltInSeverPortForwardingClosure(
  private val lifetime: Lifetime,
  private val synchronizer: ThinClientBuiltInServerPortSynchronizer,
  private val session: ClientAppSession,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // Suspends until sessionFlow emits a non-null model; only that first model is used.
    val model = ThinClientUnattendedHostControlHost.getInstance().sessionFlow.filterNotNull().first()

    // Each remote session gets its own lifetime, so all subscriptions below end with that session.
    model.model.session.viewNotNull(lifetime) { remoteSessionLifetime, remoteSession ->
      remoteSession.hostBuiltInServer.adviseNotNull(remoteSessionLifetime) { hostBuiltInServer ->
        hostBuiltInServer.getHostBuiltInServerState.startAndAdviseSuccess(Unit) { state ->
          if (!state.isPortUpdateAllowed) {
            ThinClientBuiltInServerPortSynchronizer.logger.info("Built-in server port update is not allowed. Operation is available for controller user only.")
            return@startAndAdviseSuccess
          }

          if (!state.isEnabled) {
            ThinClientBuiltInServerPortSynchronizer.logger.info("Built-in server is not enabled on a host. Skip forwarding built-in server port from a client.")
            return@startAndAdviseSuccess
          }

          hostBuiltInServer.hostPortChanged.advise(remoteSessionLifetime) { portChanged ->
            if (portChanged.isChanged) {
              // Resetting here makes the next run of errors count again from 1.
              synchronizer.attemptsCount.set(0)

              val socketToClose = synchronizer.socket
              if (socketToClose == null) {
                ThinClientBuiltInServerPortSynchronizer.logger.debug { "Client socket is not initialized. Unable to proceed with socket close." }
                return@advise
              }
              ThinClientBuiltInServerPortSynchronizer.logger.debug { "Built-in server port on a host side was successfully updated to value: ${socketToClose.localPort}" }
              socketToClose.close()
            }
            else if (portChanged.errorMessage != null) {
              // With the counter at 0, errors 1 through 4 each send a new port, and the fifth
              // error in a row goes to the background job.
              val attempt = synchronizer.attemptsCount.incrementAndGet()
              // Retry with a fresh port a few times before handing the failure over to a background job
              if (attempt < 5) {
                ThinClientBuiltInServerPortSynchronizer.logger.info("Retry to bind a custom client port to a host built-in server.")
                val portToUse = synchronizer.getAvailablePort(session)
                // Records the port before sending it, so it matches the request in flight.
                synchronizer.suggestedPort = portToUse
                hostBuiltInServer.setHostPort.fire(portToUse)
              }
              else {
                // Tied to the session lifetime, so the job is cancelled when the session ends.
                remoteSessionLifetime.launchBackground {
                  ThinClientBuiltInServerPortSynchronizerInitBuiltInSeverPortForwardingClosure1x1x1x1x1x3(synchronizer, portChanged, attempt).invoke(this)
                }
              }
            }
          }

          // First port request, sent after the listener above is attached so the reply is handled.
          hostBuiltInServer.setHostPort.fire(synchronizer.getAvailablePort(session))
        }
      }
    }
  }
}
