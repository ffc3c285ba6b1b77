package com.jetbrains.rdclient.editorActions.cwm

import com.jetbrains.rdclient.actions.base.ActionContinuation

import kotlinx.coroutines.CompletableDeferred

/**
 * Provides a continuation for an action that waits for a deferred value.
 *
 * This class implements [ActionContinuation] and provides a way to asynchronously
 * wait for the completion of a [CompletableDeferred].
 *
 * @property completableDeferred A [CompletableDeferred] that represents a value that
 *  will be completed in the future.
 */
internal class FrontendAsyncRawTypedHandlerExecuteBackendTypedActionClosure2(private val completableDeferred: CompletableDeferred<Unit>): ActionContinuation {
  override suspend fun await() {
    // Resumes once the deferred is completed, and rethrows if it fails or is cancelled.
    completableDeferred.await()
  }
}
