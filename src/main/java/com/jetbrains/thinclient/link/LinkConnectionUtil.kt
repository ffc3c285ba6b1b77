/*
 * Wraps the client connection services in a few calls: reading the current state, forcing a
 * terminal unexpected-error state, checking for connection failures, and getting the host-restart
 * flow.
 */
package com.jetbrains.thinclient.link

import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.frontend.split.connection.exception.UnableToConnectException
import com.intellij.platform.frontend.split.connection.state.ClientConnectionStateService
import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import com.intellij.platform.split.connection.impl.ConnectionFlowService
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object LinkConnectionUtil {
  suspend fun getConnectionState(): ConnectionStateKind? = ClientConnectionStateService.getInstance().state.get()

  /**
   * Passes the numeric value of ConnectionCode.UNEXPECTED_ERROR as the terminal code along with
   * the message.
   */
  suspend fun reportUnexpectedError(message: String) =
    ClientConnectionStateService.setTerminalState(ConnectionCode.UNEXPECTED_ERROR.value, message)

  fun isUnableToConnectError(e: Throwable): Boolean = e is UnableToConnectException

  /**
   * Each emission is a Unit that signals the host is about to restart.
   */
  fun hostRestartEvent(): Flow<Unit> = ConnectionFlowService.getInstance().hostWillRestart
}
