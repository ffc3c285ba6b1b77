/*
 * Lets a coroutine block suspend until the wrapped future completes.
 */
package com.jetbrains.thinclient.actions.internal

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await

// Waits until the receiving/sending side reports completion
internal class FrontendFileTransferSimulationLaunchTransferClosure1x1(
  private val future: CompletableFuture<Unit>
) : suspend (CoroutineScope) -> Unit {
  /**
   * If the future completes exceptionally, await rethrows that exception.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    future.await()
  }
}
