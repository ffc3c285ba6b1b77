/*
 * Produces a termination action once `ForceDisconnectService` raises its disconnect signal. The
 * call suspends until the first emission of that signal. It then returns an action that shows a
 * disconnect message and, after termination, records `CLIENT_DISCONNECTED` as the terminal
 * connection state.
 */
package com.jetbrains.thinclient.connection.termination

import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.frontend.split.connection.state.ClientConnectionStateService
import com.intellij.platform.frontend.split.connection.termination.ConnectionTerminationCustomizer
import com.intellij.platform.frontend.split.connection.termination.ThinClientConnectionTerminationAction
import com.jetbrains.rd.util.reactive.asFlow
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ForceDisconnectService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal class ForceDisconnectRequested : ConnectionTerminationCustomizer {
  override suspend fun getTerminationActionSuspending(): ThinClientConnectionTerminationAction {
    return ForceDisconnectService.getInstance()
      .disconnect
      .asFlow()
      .map {
        object : ThinClientConnectionTerminationAction {
          override val message: String
            get() = PlatformFrontendSplitBundle.message("message.disconnect.from.host.disconnect")

          override suspend fun runAfterTermination() {
            // Runs only after termination has finished, so the terminal state is set last.
            ClientConnectionStateService.setTerminalState(ConnectionCode.CLIENT_DISCONNECTED.value)
          }
        }
      }
      .first()
  }
}
