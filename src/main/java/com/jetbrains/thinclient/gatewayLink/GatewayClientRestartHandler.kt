/*
 * Hands client restarts to the gateway link handler, returning false without calling onRestart
 * when no handler exists.
 */
package com.jetbrains.thinclient.gatewayLink

import com.jetbrains.thinclient.comms.ClientRestartHandler

class GatewayClientRestartHandler : ClientRestartHandler {
  override fun restartClient(onRestart: () -> Unit): Boolean {
    val handler = GatewayLinkService.getInstance().handler ?: return false
    handler.askClientRestart(onRestart)
    return true
  }
}
