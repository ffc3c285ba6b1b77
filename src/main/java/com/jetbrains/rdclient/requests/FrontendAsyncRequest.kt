package com.jetbrains.rdclient.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.assertClientIdConsistency
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.CancellationException

/**
 * [FrontendAsyncRequest] - basically a promise of some document modification
 *
 * The request gets its id when it is queued by [FrontendAsyncRequestExecutor]
 * and completes once its [status] becomes completed or cancelled
 */
abstract class FrontendAsyncRequest {

  private var idOrNull: Long? = null
  var submissionTime: Long? = null
    internal set
  private val finishDeferred = CompletableDeferred<Unit>()
  /**
   * Captured once, from the context the request is constructed in; assertClientId later checks
   * against this value.
   */
  val clientId = ClientId.current

  var retryCounter = 0

  private var isBatchingAllowed: Boolean = false

  /**
   * Determines a rebase conflict during recovery
   */
  abstract fun conflictWith(other: RdPatch): Boolean

  /**
   * Throws IllegalStateException until it has been set, which happens when the request is
   * queued.
   */
  var id: Long
    get() = idOrNull ?: error("Id is not set for $this. The request should be queued first")
    internal set(value) {
      idOrNull = value
    }

  suspend fun await() {
    finishDeferred.await()
  }

  /**
   * The deferred settles on the first cancelled or completed status; later status changes do not
   * alter what await returns or throws.
   */
  var status: RequestStatus = RequestStatus.PENDING
    set(value) {
      field = value
      if (field.isCancelled) {
        finishDeferred.cancel()
      }
      if (field.isCompleted) {
        finishDeferred.complete(Unit)
      }
    }

  abstract fun undo(rebaseSession: FrontendRebaseSession)

  abstract fun redo(rebaseSession: FrontendRebaseSession)

  /** Allows to merge this request with the next one */
  open fun tryMergeWith(nextRequest: FrontendAsyncRequest): FrontendAsyncRequest? = null

  /** Creates a model to send to backend for this request */
  abstract fun createModel(): RdRequest

  open fun isBatchingAllowed(): Boolean = isBatchingAllowed

  override fun toString(): String = "#${javaClass.simpleName}[${idOrNull}]::${debugDescription()}"

  protected abstract fun debugDescription(): String

  open fun assertClientId() {
    clientId.assertClientIdConsistency(debugDescription())
  }

  /**
   * Makes the given request finish the same way this one does: normally, by cancellation or with
   * the same exception. Skipped for itself, since it would only wait on its own completion.
   */
  internal fun alsoComplete(request: FrontendAsyncRequest) {
    if (request === this) return
    finishDeferred.invokeOnCompletion {
      when (it) {
        null -> request.finishDeferred.complete(Unit)
        is CancellationException -> request.finishDeferred.cancel(it)
        else -> request.finishDeferred.completeExceptionally(it)
      }
    }
  }

  companion object {
    val emptyPatch = RdPatch(emptyList(), emptyList(), emptyList(), emptyList())
  }
}
