package com.jetbrains.rdclient.editorActions.cwm

import com.jetbrains.rdclient.actions.base.ActionContinuation

import kotlinx.coroutines.CompletableDeferred

/**
 * Provides a continuation for an action that waits for a deferred value.
 *
 * This class implements [ActionContinuation] and provides a way to asynchronously
 * wait for the completion of a [CompletableDeferred].
 *
 * @property deferred A [CompletableDeferred] that represents a value that
 *  will be completed in the future.
 */
internal class FrontendAsyncEditorActionHandlerDoExecuteByStrategyClosure(private val deferred: CompletableDeferred<Unit>): ActionContinuation {
  override suspend fun await() {
    // Suspends until someone completes the deferred; if it is completed exceptionally or
    // cancelled, await rethrows that.
    deferred.await()
  }
}
