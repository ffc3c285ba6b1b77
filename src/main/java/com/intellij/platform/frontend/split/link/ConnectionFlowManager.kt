package com.intellij.platform.frontend.split.link

import com.intellij.openapi.components.service
import com.intellij.platform.frontend.split.connection.link.ConnectionFlowArguments

/**
 * Class responsible for establishing a connection to a host IDE.<br>
 *
 * ## Usage
 * - Start a [connect] call (which is suspending it's own execution).<br>
 *
 */
interface ConnectionFlowManager {
  /**
   * Suspends until the connection flow has finished.
   */
  suspend fun connect(connectionFlowArgs: ConnectionFlowArguments)

  suspend fun connectInThisProcess(connectionFlowArgs: ConnectionFlowArguments)

  /**
   * Creates a connection loop that can be used to attempt consecutive connections to the host, handling their respective failures.
   */
  fun createConnectionLoop(userName: String, handling: LinkConnectionHandling): LinkConnectionLoop

  companion object {
    @JvmStatic
    fun getInstance(): ConnectionFlowManager {
      // Application-level service lookup.
      return service<ConnectionFlowManager>()
    }
  }
}
