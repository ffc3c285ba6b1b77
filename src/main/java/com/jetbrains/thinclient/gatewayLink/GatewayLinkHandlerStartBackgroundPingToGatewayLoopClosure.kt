/*
 * Sends Ping messages to the gateway through the handler in a loop bound to the given lifetime.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Pings the gateway once a second while the lifetime is alive.
internal class GatewayLinkHandlerStartBackgroundPingToGatewayLoopClosure(
  private val lifetime: Lifetime,
  private val handler: GatewayLinkHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The lifetime is checked again only after each one-second delay, so its end is noticed within
    // about one second.
    while (lifetime.isAlive) {
      try {
        handler.sendMessage(ClientToGtwMessage.Ping)
      }
      catch (t: Throwable) {
        GatewayLinkHandler.logger.debug("Gateway Link Handler. Error sending ping", t)
      }
      delay(1000L)
    }
  }
}
