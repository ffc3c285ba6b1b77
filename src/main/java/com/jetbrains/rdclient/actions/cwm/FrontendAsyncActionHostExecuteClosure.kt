/*
 * Adapts a FrontendCallActionRequest to ActionContinuation, so awaiting the continuation suspends
 * until that request's own await returns.
 */
package com.jetbrains.rdclient.actions.cwm

import com.jetbrains.rdclient.actions.base.ActionContinuation

internal class FrontendAsyncActionHostExecuteClosure(
  private val request: FrontendCallActionRequest,
): ActionContinuation {
  override suspend fun await() {
    request.await()
  }
}
