package com.jetbrains.thinclient.gatewayLink

import kotlinx.coroutines.CoroutineScope

// Runs the handler's connection tracker loop in the launching scope.
internal class GatewayLinkHandlerClosure2(
  private val handler: GatewayLinkHandler,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Suspends for as long as the tracker loop runs, tied to the scope it is launched in.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    return handler.linkConnectionLoop.runConnectionTrackerLoop(scope)
  }
}
