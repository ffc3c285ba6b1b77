/*
 * Declares the request executor contract: binding to a request-response model for a lifetime,
 * submitting and inspecting queued requests, and running suspend actions synchronized with the
 * patch engine.
 */
package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.TestOnly

interface FrontendAsyncRequestExecutorImpl {
  fun bindWithModel(lifetime: Lifetime, model: RequestResponseModel)

  fun requestQueueItems(): List<FrontendAsyncRequest>

  val lastQueuedRequest: Long

  fun submitRequest(request: FrontendAsyncRequest)

  suspend fun synchronizeWithPatchEngine(action: suspend CoroutineScope.() -> Unit)

  fun allowPumpProtocolUnderCurrentModality()

  /**
   * This test hook has an empty default body, so implementations need not override it.
   */
  @TestOnly
  fun disableRecoveryErrorLogging(newState: Boolean) {}

  @TestOnly
  fun isRequestQueueEmpty(): Boolean
}
