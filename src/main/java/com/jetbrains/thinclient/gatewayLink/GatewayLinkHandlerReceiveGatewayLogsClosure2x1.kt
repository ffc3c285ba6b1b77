package com.jetbrains.thinclient.gatewayLink

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// Resumes the waiting coroutine with the received logs.
internal class GatewayLinkHandlerReceiveGatewayLogsClosure2x1(
  private val continuation: CancellableContinuation<String>,
) : (String) -> Unit {
  override fun invoke(result: String) {
    // Must be invoked at most once; resuming the same continuation again throws
    // IllegalStateException.
    continuation.resume(result)
  }
}
