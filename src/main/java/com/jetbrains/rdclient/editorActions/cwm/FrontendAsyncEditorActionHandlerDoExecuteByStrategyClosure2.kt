package com.jetbrains.rdclient.editorActions.cwm

import com.jetbrains.rdclient.requests.FrontendAsyncRequest

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Completes the given [CompletableDeferred] after the given [FrontendAsyncRequest]
 * has completed.
 *
 * @param request The reference holding the [FrontendAsyncRequest] awaited for completion.
 * @param deferred A [CompletableDeferred] that will be completed after the [request] is done.
 * @throws NullPointerException If the referenced [FrontendAsyncRequest] is `null` when invoked.
 */
internal class FrontendAsyncEditorActionHandlerDoExecuteByStrategyClosure2(
  private val request: AtomicReference<FrontendAsyncRequest?>,
  private val deferred: CompletableDeferred<Unit>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The reference must be set before this runs, or the !! throws and the deferred is never
    // completed.
    request.get()!!.await()
    // Completion happens only after the request finishes, so anyone waiting on the deferred
    // resumes after it.
    deferred.complete(Unit)
  }
}
