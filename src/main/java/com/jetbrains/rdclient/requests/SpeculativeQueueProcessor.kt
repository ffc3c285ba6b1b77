/*
 * Keeps locally applied requests in backend order and reconciles them with backend replies and
 * backend-originated changes that are queued through onBackendResponse and drained by process().
 * process first tries a fast path: it applies non-conflicting backend changes and completes
 * requests whose results match, using only a virtual rollback and replay for equivalent results.
 * On a conflict or a differing result it rolls back every pending request, applies all queued
 * responses and replays the requests. Retry responses raise the shared retry timestamp, and
 * pending requests are then sent again with it. Requests and responses may not be submitted while
 * process runs, and request ids must strictly increase.
 */
package com.jetbrains.rdclient.requests

import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Processes changes and responses from the backend against pending speculative requests,
 * rolling back and replaying requests when they don't match, or resending them when a retry is required.
 */
class SpeculativeQueueProcessor<TContext, TReq: SpeculativeRequest<TContext>>(
  private val statisticsCollector: RebaseConflictStatisticsCollector<TContext, TReq>? = null,
) {
  /**
   * Starts at Long.MIN_VALUE so that any first id passes the strictly-increasing check.
   */
  private var lastSubmittedRequestId: Long = Long.MIN_VALUE
  /**
   * Attached to every send; retry responses only ever raise it, and cancelAndRemoveAllPending
   * bumps its generation.
   */
  private var globalRetryTimestamp = PatchEngineRetryTimestampWithGeneration(timestamp = 0, generation = 0)
  /**
   * Counts applied backend changes plus completed requests, as reported by appliedResponsesCount.
   */
  private var backendChangesCounter = 0L

  /**
   * Order in this queue is exactly the order of the request on the backend.
   */
  private val pendingRequestsQueue = ConcurrentLinkedDeque<TReq>()

  /**
   * Responses from the server received in the same order as requests sent.
   * The responses are processed independently from the incoming requests
   */
  private val pendingResponses = ArrayDeque<ChangeFromBackend<TContext, TReq>>()

  /**
   *  When processing pending requests, we check that other requests and responses are not being submitted.
   */
  private var processing = false

  fun submitRequest(request: TReq) {
    assert(!processing) { "Submitting requests: $request during processing is prohibited" }
    assert(lastSubmittedRequestId < request.uniqueId) {
      "request.uniqueId: ${request.uniqueId} must be more then previous id: $lastSubmittedRequestId"
    }

    lastSubmittedRequestId = request.uniqueId
    pendingRequestsQueue.add(request)
    // Sent with the current timestamp; if a retry later raises it, resendPendingRequests or
    // rollForwardAllPendingRequests sends the request again.
    request.send(globalRetryTimestamp)
  }

  fun onBackendResponse(response: ChangeFromBackend<TContext, TReq>) {
    assert(!processing) { "Submitting responses: $response during processing is prohibited" }

    pendingResponses.add(response)
  }

  fun process() {
    // Pending requests alone need no reconciling.
    if (pendingResponses.isEmpty()) return
    // A snapshot is needed because processing removes entries from pendingResponses, yet
    // executed() must still reach every response handled in this pass.
    val responsesCopy = pendingResponses.toList()
    // Kept so rebase can tell whether a retry response moved the timestamp, which decides whether
    // replayed requests are re-sent.
    val oldTimestamp = globalRetryTimestamp

    processing = true
    try {
      when (tryProcessWithoutPhysicalRebase()) {
        FastPathResult.Processed -> {}
        FastPathResult.Rebase -> rebase(oldTimestamp)
        FastPathResult.JustRetry -> {
          // If we rebase, the request will be re-sent with new timestamp in roll forward request anyway.
          assert(oldTimestamp < globalRetryTimestamp) { "Old timestamp: $oldTimestamp < globalRetryTimestamp: $globalRetryTimestamp" }
          resendPendingRequests()
        }
      }
      assert(pendingResponses.isEmpty()) { "All pending responses must be processed" }
      // executed() callbacks run only after every response is consumed and the request queue is
      // final.
      responsesCopy.forEach { it.executed() }
    }
    finally {
      processing = false
    }
  }

  fun cancelAndRemoveAllPending() {
    ThreadingAssertions.assertEventDispatchThread()
    ThreadingAssertions.assertWriteIntentReadAccess()
    pendingResponses.clear()
    pendingRequestsQueue.clear()
    // Incrementing the generation makes later sends carry a timestamp different from the one the
    // cleared requests were sent with.
    globalRetryTimestamp = globalRetryTimestamp.incrementGeneration()
  }

  fun getPendingRequests(): List<TReq> {
    // Returns a snapshot copy, so later queue changes do not show through it.
    return ArrayList(pendingRequestsQueue)
  }

  fun getPendingResponses(): List<ChangeFromBackend<TContext, TReq>> {
    return pendingResponses.toList()
  }

  fun isEmpty(): Boolean {
    return pendingRequestsQueue.isEmpty()
  }

  fun appliedResponsesCount(): Long {
    return backendChangesCounter
  }

  // Processes responses without rolling back pending requests where possible.
  // Returns Rebase as soon as a physical rollback and replay of pending requests is needed.
  private fun tryProcessWithoutPhysicalRebase(): FastPathResult {
    // A response is removed only once it is handled, so on an early Rebase return that response
    // and all later ones stay queued for rebase.
    val backendResponsesIterator = pendingResponses.iterator()

    var result: FastPathResult = FastPathResult.Processed

    while (backendResponsesIterator.hasNext()) {
      val response = backendResponsesIterator.next()
      when (response) {
        is BackendOriginatedChange<TContext, TReq> -> {
          // A backend change that conflicts with any pending request cannot be applied on top of
          // the speculative state, so everything must be rolled back first.
          val isConflict = pendingRequestsQueue.any { response.conflictsWith(it) }
          if (isConflict) return FastPathResult.Rebase
          backendResponsesIterator.remove()
          apply(response)
          backendChangesCounter++
        }
        is BackendResponse.RetryRequired<TContext, TReq> -> {
          backendResponsesIterator.remove()
          assert(globalRetryTimestamp < response.newGlobalRetryTimestamp) { "Global retry timestamp must be less than new global retry timestamp" }
          globalRetryTimestamp = response.newGlobalRetryTimestamp
          // Scanning continues, and a later Rebase return overrides JustRetry; rebase then
          // re-sends the replayed requests because the timestamp changed.
          result = FastPathResult.JustRetry
        }
        is BackendResponse.Success<TContext, TReq> -> {
          // Success replies arrive in request order, so the queue head is the request this reply
          // answers.
          val request = pendingRequestsQueue.peek()
          assert(response.requestId == request.uniqueId) { "Unexpected response $response for $request" }
          when (response.compare(request)) {
            SpeculativelyEqualsResult.Equals -> {
              backendResponsesIterator.remove()
              completeRequest(response, request)
            }
            SpeculativelyEqualsResult.Equivalent -> {
              backendResponsesIterator.remove()
              // The rollback, the apply of the backend result, the completion of the head and the
              // replay of the rest all run virtually inside one change context.
              response.withChangeContext {
                rollbackAllPendingRequests(true, it)
                response.apply(true, request, it)
                completeRequest(response, request, it)
                rollForwardAllPendingRequests(true, it, false)
              }
            }
            // The response was not removed, so it stays queued and rebase handles it together with
            // the rest.
            SpeculativelyEqualsResult.Different -> return FastPathResult.Rebase
          }

          // Unlike RetryRequired, this does not set JustRetry, so a raised timestamp here does not
          // by itself make pending requests be re-sent.
          response.newRetryTimestamp?.also {
            assert(globalRetryTimestamp < it) { "Global retry timestamp must be less than new global retry timestamp" }
            globalRetryTimestamp = it
          }
        }
      }
    }
    return result
  }

  private fun rebase(oldTimestamp: PatchEngineRetryTimestampWithGeneration) {
    // One change context, sized to the number of queued responses, covers the whole rollback,
    // apply and replay.
    pendingResponses.first().withChangeContext(pendingResponses.size) {
      rollbackAllPendingRequests(false, it)
      applyAllPendingResponses(it)
      // Replayed requests are re-sent only if a retry in this pass raised the timestamp, for
      // example from generation 0 timestamp 5 to generation 0 timestamp 7.
      rollForwardAllPendingRequests(false, it, oldTimestamp != globalRetryTimestamp)
    }
  }

  private fun rollbackAllPendingRequests(
    virtually: Boolean,
    context: TContext,
  ) {
    val undoneRequests = pendingRequestsQueue.size

    if (!virtually) {
      statisticsCollector?.collectRebase(
        context,
        pendingRequestsQueue.firstOrNull(),
        pendingResponses.firstOrNull(),
        undoneRequests,
      )
    }
    // Requests are undone newest first, the reverse of the order they were applied, so each undo
    // sees the state its own request produced.
    for (request in pendingRequestsQueue.descendingIterator()) {
      request.rollback(virtually, context)
    }
  }

  private fun applyAllPendingResponses(
    context: TContext,
  ) {
    val iterator = pendingResponses.iterator()

    for (response in iterator) {
      when (response) {
        is BackendOriginatedChange<TContext, TReq> -> {
          response.apply(context)
          backendChangesCounter++
        }
        is BackendResponse.RetryRequired<TContext, TReq> -> {
          assert(globalRetryTimestamp < response.newGlobalRetryTimestamp) { "Global retry timestamp must be less than new global retry timestamp" }
          globalRetryTimestamp = response.newGlobalRetryTimestamp
        }
        is BackendResponse.Success<TContext, TReq> -> {
          response.newRetryTimestamp?.also {
            assert(globalRetryTimestamp < it) { "Global retry timestamp must be less than new global retry timestamp" }
            globalRetryTimestamp = it
          }

          val pendingRequest = pendingRequestsQueue.peek()
          // check rather than assert, so a reply that does not match the queue head fails even
          // when assertions are disabled.
          check(pendingRequest.uniqueId == response.requestId) {
            "Unexpected response: $response. Current first pending request is $pendingRequest"
          }

          response.apply(false, pendingRequest, context)
          completeRequest(response, pendingRequest, context)
          statisticsCollector?.collectRedone(context, 1)
        }
      }

      // Each response is removed after it is handled, so pendingResponses is empty on return, as
      // process asserts.
      iterator.remove()
    }
  }

  private fun completeRequest(
    response: BackendResponse.Success<TContext, TReq>,
    request: TReq,
  ) {
    response.withChangeContext {
      completeRequest(response, request, it)
    }
  }

  private fun apply(
    change: BackendOriginatedChange<TContext, TReq>,
  ) {
    // A backend change applied outside a rebase gets a context of size 1.
    change.withChangeContext(1, change::apply)
  }

  private fun completeRequest(
    response: BackendResponse.Success<TContext, TReq>,
    request: TReq,
    context: TContext,
  ) {
    // Completion always takes the queue head, and the passed request must be that same object.
    val firstRequest = pendingRequestsQueue.poll()
    assert(firstRequest === request) { "Expected request to be removed: $request, but actual: $firstRequest" }
    response.complete(request, context)
    backendChangesCounter++
  }

  private fun rollForwardAllPendingRequests(
    virtually: Boolean,
    context: TContext,
    timestampChanged: Boolean,
  ) {
    val redoneRequests = pendingRequestsQueue.size
    if (!virtually) {
      statisticsCollector?.collectRedone(context, redoneRequests)
    }
    // Requests are replayed oldest first, in backend order, after the rollback and apply steps.
    for (request in pendingRequestsQueue) {
      request.replay(virtually, context)

      if (!virtually && timestampChanged) {
        request.send(globalRetryTimestamp)
      }
    }
  }

  private fun resendPendingRequests() {
    for (request in pendingRequestsQueue) {
      request.send(globalRetryTimestamp)
    }
  }

  /**
   * Processed means everything was handled with nothing to resend, JustRetry means everything was
   * handled but the timestamp rose, and Rebase means a physical rollback and replay is needed.
   */
  private enum class FastPathResult {
    Processed,
    JustRetry,
    Rebase,
  }
}
