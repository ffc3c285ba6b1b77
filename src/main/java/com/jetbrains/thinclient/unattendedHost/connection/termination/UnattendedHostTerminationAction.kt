package com.jetbrains.thinclient.unattendedHost.connection.termination

import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.frontend.split.connection.state.ClientConnectionStateService
import com.intellij.platform.frontend.split.connection.termination.ThinClientConnectionTerminationAction
import com.jetbrains.codeWithMe.model.HostTerminatedInfo
import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

/**
 * Encapsulates connection "termination" - disconnection that happens after [UnattendedHostTerminationService.hostTerminated] has been fired.
 *
 * If [HostTerminatedInfo.reason] is [UnattendedHostTerminationReason.EXIT], calls [ClientConnectionStateService.setTerminalState] with
 * [ConnectionCode.HOST_EXIT] and the message received with the termination info.
 */
internal class UnattendedHostTerminationAction(private val hostTerminationInfo: HostTerminatedInfo) : ThinClientConnectionTerminationAction {
  /**
   * Falls back to the bundled generic text when the host sent no message, so the property never
   * yields null.
   */
  override val message: String
    get() = hostTerminationInfo.message ?: PlatformFrontendSplitBundle.message("notification.rd.host.terminated")

  override suspend fun runAfterTermination() {
    // Only an EXIT reason records a terminal state; any other reason leaves the connection state
    // untouched after termination.
    if (hostTerminationInfo.reason == UnattendedHostTerminationReason.EXIT) {
      ClientConnectionStateService.setTerminalState(ConnectionCode.HOST_EXIT.value, hostTerminationInfo.message);
    }
  }
}
