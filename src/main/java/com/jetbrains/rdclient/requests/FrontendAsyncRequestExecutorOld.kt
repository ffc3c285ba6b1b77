/*
 * Keeps a queue of frontend async requests, sends them to the backend in batches, and reconciles
 * the backend's answers and its own patches with the changes the client has already applied
 * speculatively. submitRequest adds a request to the queue, merging it into pending requests at
 * the tail where possible, and doExecute marks the chosen requests EXECUTING and fires them in one
 * RdRequests message. Responses and backend patches arrive through subscriptions made in
 * bindWithModel. They are handled under executionMutex with the nesting guard set, and conflicting
 * queued requests are undone newest first, the patch is applied, and the reverted requests are
 * redone oldest first. After each response batch, executeNextRequest drops completed requests and
 * sends the next batch. Any failure in a handler triggers recoverState, which sets
 * recoveringInProgress so that incoming messages are ignored until the queue is cleared.
 */
package com.jetbrains.rdclient.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.assertClientIdConsistency
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.adviseSuspendPreserveClientId
import com.intellij.remoteDev.tracing.RequestTelemetryData
import com.intellij.remoteDev.tracing.currentTime
import com.intellij.remoteDev.tracing.currentTimeWithAdjustment
import com.intellij.remoteDev.tracing.rdctTracer
import com.intellij.util.SmartList
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.document.DocumentSynchronizerListenersOld
import com.jetbrains.rd.ide.editor.CaretRestoreHelper
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdRetryTimestamp
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import com.jetbrains.rd.ide.requests.isEqualOrEquivalent
import com.jetbrains.rd.tracing.SyncEventsLogger.RebaseSessionType
import com.jetbrains.rd.tracing.getRemoteContext
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rd.util.threading.coroutines.asCoroutineDispatcher
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.diagnostics.CaretMovementTracker
import com.jetbrains.rdclient.diagnostics.ConflictTracker
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.editorActions.cwm.FrontendEditorActionRequest
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.patches.FrontendRdPatchHandlerRegistry
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.protocol.IPermittedModalities
import io.opentelemetry.api.trace.SpanKind
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import org.jetbrains.annotations.TestOnly

/**
 * The logger is keyed by the FrontendAsyncRequestExecutor type rather than by this class, so its
 * trace output appears under that category.
 */
private val logger = logger<FrontendAsyncRequestExecutor>()

/**
 * Every mutating path asserts the event dispatch thread. Response and backend-patch handling is
 * additionally serialized through executionMutex.
 */
class FrontendAsyncRequestExecutorOld(val session: ClientAppSession) : FrontendAsyncRequestExecutorImpl {
  companion object {
    /**
     * This is attached to every RdRequestHolder built here, both for sending and for tracing. Both
     * of its fields are Long.MAX_VALUE.
     */
    private val DEFAULT_RETRY = RdRetryTimestamp(Long.MAX_VALUE, Long.MAX_VALUE)

    /**
     * Resolves the executor registered as a service on the given session. It is typed as the
     * FrontendAsyncRequestExecutor interface.
     */
    fun getInstance(session: ClientAppSession): FrontendAsyncRequestExecutor = session.service()
  }

  // This is read only in runGuardedWithRecovery, and only in unit-test mode, where it downgrades
  // handler errors from error to warn.
  private var disabledRecoveryErrorLogging: Boolean = false

  // While this is true, doRequestsCompleted and doBackendChanged return immediately, so messages
  // arriving during recovery are dropped.
  internal var recoveringInProgress = false

  // Starts at -1, so the first incrementAndGet yields id 0. Ids grow with each enqueue, which lets
  // doRequestsCompleted match responses to queue entries by id in order.
  private val _lastQueuedRequest = AtomicLong(-1)
  override val lastQueuedRequest: Long get() = _lastQueuedRequest.get()

  // Holds requests in submission order, with the oldest unfinished request at the head. Completed
  // requests stay in the queue until executeNextRequest removes them, and reverted requests that
  // end up cancelled while pending are removed by rollForwardRevertedRequests.
  private val requestsQueue: ConcurrentLinkedDeque<FrontendAsyncRequest> = ConcurrentLinkedDeque<FrontendAsyncRequest>()
  override fun requestQueueItems(): List<FrontendAsyncRequest> = requestsQueue.asSequence().toList()

  // Serializes response and backend-patch handling with any external caller of
  // synchronizeWithPatchEngine.
  private val executionMutex = Mutex()

  // Set only while a guarded handler runs. submitRequest throws while it is set, so a response or
  // patch handler cannot enqueue new requests.
  @Volatile
  private var nestedExecutionGuard = false

  private val patchHandlerRegistry = FrontendRdPatchHandlerRegistry.getInstance()

  // coroutineScope waits for every child launched by the action before returning, so the mutex is
  // held until all of that work finishes.
  override suspend fun synchronizeWithPatchEngine(action: suspend CoroutineScope.() -> Unit) {
    executionMutex.withLock {
      coroutineScope(action)
    }
  }

  // Stays false until the backend signals backendBound. Until then, submitRequest only queues
  // requests and never sends them.
  private var isInitialized = false
  // Document host subscriptions are ensured first, and then both handlers are subscribed on the
  // protocol scheduler's dispatcher. CoroutineStart.UNDISPATCHED makes each handler start running
  // within the protocol callback itself, before that callback returns.
  override fun bindWithModel(lifetime: Lifetime, model: RequestResponseModel) {
    if (logger.isTraceEnabled) logger.trace { "[service] FrontendAsyncRequestExecutor\$init called" }
    FrontendDocumentHost.getInstance(session).ensureProtocolSubscriptionsReady()
    val rdModelsHandlersCoroutineContext = session.protocol.scheduler.asCoroutineDispatcher
    model.responsesWithTime.adviseSuspendPreserveClientId(lifetime, rdModelsHandlersCoroutineContext, CoroutineStart.UNDISPATCHED, ::requestsCompleted)
    model.backendPatches.adviseSuspendPreserveClientId(lifetime, rdModelsHandlersCoroutineContext, CoroutineStart.UNDISPATCHED, ::backendChanged)

    // Requests submitted before binding are flushed here in one go through executeNextRequest.
    model.backendBound.advise(lifetime) {
      isInitialized = true
      executeNextRequest()
    }
  }

  // This is resolved from the session protocol on every access rather than cached.
  private val protocolModel get() = session.protocol.documentsOperationModel.requestResponseModel

  @TestOnly
  override fun isRequestQueueEmpty(): Boolean = requestsQueue.isEmpty()

  // Only the head of the queue is inspected. This relies on requests being sent strictly from the
  // front of the queue, so that an executing batch always starts at the head.
  private val executionInProgress: Boolean get() = requestsQueue.peek()?.status?.isExecuting ?: false

  // Must be called on the event dispatch thread, outside patch recording and outside response
  // handling. The nested-guard violation throws IllegalArgumentException.
  override fun submitRequest(request: FrontendAsyncRequest) {
    session.engine.softAssertThereIsNoActivePatch("$request was triggered during another patch recording")
    if (logger.isTraceEnabled) logger.trace { "Triggered $request" }
    request.assertClientId()
    ThreadingAssertions.assertEventDispatchThread()
    if (nestedExecutionGuard) throw IllegalArgumentException("$request was triggered during another response")

    var requestToEnqueue = request
    requestToEnqueue.submissionTime = System.nanoTime()

    // Repeatedly folds the new request into a PENDING request at the tail. Example: with a queue
    // of [A executing, B pending, C pending], submitting D first tries C.tryMergeWith(D); if that
    // yields CD, C is removed and B.tryMergeWith(CD) is tried next. The loop stops at a
    // non-pending request, at a null merge result, or at an empty queue. The merged request takes
    // the older request's submissionTime, and alsoComplete is called with each request it
    // absorbed.
    while (true) {
      val last = requestsQueue.peekLast()
      if (last == null || last == requestToEnqueue || last.status != RequestStatus.PENDING) break
      val merged = last.tryMergeWith(requestToEnqueue) ?: break
      requestsQueue.removeLast()
      merged.alsoComplete(requestToEnqueue)
      requestToEnqueue = merged
      requestToEnqueue.submissionTime = last.submissionTime
      merged.alsoComplete(last)
    }

    // The id is assigned after merging, so a merged request always gets a fresh id above every id
    // already in the queue.
    requestToEnqueue.id = _lastQueuedRequest.incrementAndGet()
    requestsQueue += requestToEnqueue
    FrontendAsyncRequestExecutorHelper.fireRequestSubmitted(session, requestToEnqueue)

    // The request is sent immediately only if nothing is executing and the backend is bound.
    // Otherwise it waits for executeNextRequest, which runs after the current response batch or on
    // backendBound.
    if (!executionInProgress && isInitialized) {
      doExecute(SmartList(requestToEnqueue))
    }
    else {
      if (logger.isTraceEnabled) logger.trace { "Queue $requestToEnqueue to execute" }
    }
  }

  // Sends the given requests as one batch and flips each from PENDING to EXECUTING. It throws if
  // the head of the queue is still executing, and does nothing for an empty list.
  private fun doExecute(requests: List<FrontendAsyncRequest>) {
    if (executionInProgress) {
      throw IllegalArgumentException("Can't execute next request before previous one is finished, previous: ${requestsQueue.peek()}")
    }
    if (requests.isEmpty()) return

    // The whole batch runs under the first request's client id. executeNextRequest never groups
    // requests whose client ids differ.
    val clientId = requests.first().clientId
    val models = SmartList<RdRequestHolder>()
    val isBatch = requests.size > 1

    ClientId.withExplicitClientId(clientId) {
      for (req in requests) {
        if (logger.isTraceEnabled) logger.trace { "Start executing $req ${if (isBatch) "[batch size: ${requests.size}]" else ""}" }

        require(req.status == RequestStatus.PENDING) { "Unexpected status: ${req.status}" }
        req.assertClientId()
        req.status = RequestStatus.EXECUTING
        // The holder carries the request's queue id, so the backend's response can be matched back
        // to this queue entry.
        models.add(RdRequestHolder(req.id, req.createModel(), DEFAULT_RETRY, null))
      }
      // The batch is stamped with the current time. The response batch's timestamp is later turned
      // into a delta that shifts tracing span times.
      protocolModel.requestsWithTime.fire(RdRequests(models, currentTime))
      FrontendAsyncRequestExecutorHelper.fireRequestsSent(session, requests)
    }
  }

  //rd-callback
  private suspend fun requestsCompleted(respList: RdResponses) = runGuardedWithRecovery {
    // A RESPONSE_HANDLING rebase session is registered as a document synchronizer listener for the
    // duration of processing. The finally block always unregisters it and reports caret movements
    // and the conflict summary, even when processing throws into runGuardedWithRecovery.
    val clientSession = session
    val sessionType = RebaseSessionType.RESPONSE_HANDLING
    val conflictTracker = ConflictTracker(sessionType, null, null, 0, 1)
    val caretMovementTracker = CaretMovementTracker()
    val rebaseSession = FrontendRebaseSession.createEmpty(sessionType, conflictTracker, caretMovementTracker)
    try {
      DocumentSynchronizerListenersOld.getInstance(clientSession).addListener(rebaseSession)
      doRequestsCompleted(respList.responses, rebaseSession, RequestTelemetryData(respList.timestamp).delta)
    }
    finally {
      DocumentSynchronizerListenersOld.getInstance(clientSession).removeListener(rebaseSession)
      caretMovementTracker.reportAllMovements(conflictTracker)
      conflictTracker.reportSummary()
    }
  }

  // Walks the responses alongside the queue from its head, so response number n must belong to the
  // n-th queue entry. A missing entry or an id mismatch throws, and the failure is handled by
  // runGuardedWithRecovery's recovery path.
  private fun doRequestsCompleted(responses: List<RdResponse>,
                                  rebaseSession: FrontendRebaseSession, delta : Long) {
    ThreadingAssertions.assertEventDispatchThread()

    if (recoveringInProgress) {
      if (logger.isTraceEnabled) logger.trace { "Skipping backend responses during recovering, request ids: [${responses.joinToString { it.requestId.toString() }}]" }
      return
    }

    // A batch of more than one response forbids retries, and this flag also selects the comparison
    // mode passed to speculativelyEquals.
    val isBatchMode = responses.size > 1
    val reqIt = requestsQueue.iterator()
    val startTime = System.nanoTime()
    var undoneReqNum = 0
    var redoneReqNum = 0

    if (logger.isTraceEnabled) logger.trace { "Responses to process[${responses.size}]: ${responses.joinToString("\n") { it.printToString() }}" }

    for (response in responses) {
      val requestId = response.requestId
      if (logger.isTraceEnabled) logger.trace { ">> response#${requestId}" }
      // The queue iterator advances once per response, which keeps responses and requests aligned
      // one-to-one.
      val request = if (reqIt.hasNext()) reqIt.next() else error("executing request is null")
      require(request.id == requestId) { "Response is not corresponded to request: ${request::class.simpleName}, expected id: ${request.id}, actual id: $requestId" }
      assertClientIdConsistency(request.clientId, "doRequestsCompleted::request.clientId")

      // If an earlier success response in this batch undid later requests of the same batch, this
      // request is still REVERTED_EXECUTING. It is redone first so that its own response sees it
      // as EXECUTING.
      if (undoneReqNum > 0 && request.status == RequestStatus.REVERTED_EXECUTING) {
        // first response has been processed and an active request was in the reverted state
        // so let's redo them together as all conflicts have been resolved at this point
        if (rollForwardRequest(request, rebaseSession)) {
          redoneReqNum++
          rebaseSession.trackRestoredChanges(1)
        }
      }

      // A request that was cancelled while executing still receives its response. Here it may only
      // be retried-as-cancelled or failed, because handleBackendResult requires EXECUTING.
      require(request.status == RequestStatus.EXECUTING || request.status == RequestStatus.CANCELLED_EXECUTING) { "Unexpected request status on complete: ${request.status}" }

      FrontendAsyncRequestExecutorHelper.fireRequestCompleted(session, request, response)

      when (response) {
        is RdSuccessResponse -> undoneReqNum += handleBackendResult(request, response, rebaseSession, delta, isBatchMode)
        is RdRetryResponse -> {
          check(!isBatchMode) { "Retrying is not allowed during batch processing; current request: $request. Requests in queue: ${requestsQueue.joinToString(", ") { it.printToString() }}" }
          handleRetry(request, response)
        }
        is RdFailureResponse -> handleFailure(response, request, rebaseSession, delta)
        else -> error("Unexpected response type: ${response::class.simpleName}")
      }

      // In batch mode every request must be finished after its response. Only the retry path can
      // leave a request unfinished, by putting it back to PENDING.
      check(!(isBatchMode && !request.status.isCompleted)) { "Retrying is not allowed during batch processing; request: $request" }
      if (logger.isTraceEnabled) logger.trace { "<< response#${requestId}" }
    }

    // Requests still reverted after the loop are redone in queue order. Example: if 3 requests
    // were undone and 1 was redone inline, and this call redoes 1 more, the log reports 1
    // cancelled.
    redoneReqNum += if (undoneReqNum > 0) rollForwardRevertedRequests(rebaseSession) else 0
    if (logger.isTraceEnabled) logger.trace { "Responses number: ${responses.size}, processing time: ${(System.nanoTime() - startTime) / 1E6} ms, request queue size: ${requestsQueue.size}, undone requests: $undoneReqNum, redone requests: $redoneReqNum, cancelled requests: ${undoneReqNum - redoneReqNum}" }

    // Removes the requests completed above and sends the next batch. That batch can include a
    // request that a retry response set back to PENDING.
    executeNextRequest()
    FrontendAsyncRequestExecutorHelper.fireResponsesExecuted(session, responses)
  }

  // Returns the number of queued requests rolled back. An immediate-result request whose
  // speculative patch matches the backend's, or a plain request with no backend patch, completes
  // without any rollback and returns 0. Every other case goes through a full rebase.
  private fun handleBackendResult(request: FrontendAsyncRequest, response: RdSuccessResponse, rebaseSession: FrontendRebaseSession, delta : Long, isBatchMode : Boolean): Int {
    require(request.status == RequestStatus.EXECUTING) { "Unexpected status: ${request.status}" }

    val backendPatch = response.patch
    val requestModel = request.createModel()
    // The holder is built only to derive the remote tracing context that parents the span. Its
    // telemetry data is intentionally null.
    val telemetryData = null
    val requestHolder = RdRequestHolder(request.id, requestModel, DEFAULT_RETRY, telemetryData)
    val remoteContext = requestHolder.getRemoteContext()
    // Span start and end times are shifted by the response batch's delta.
    val startTime = currentTimeWithAdjustment(delta)
    val backendSpan = rdctTracer().spanBuilder("client: backend activity finished")
      .setSpanKind(SpanKind.CLIENT)
      .setParent(remoteContext)
      .setAttribute("start time", startTime)
      .setStartTimestamp(startTime, TimeUnit.NANOSECONDS)
      .startSpan()

    try {
      if (request is FrontendAsyncRequestWithImmediateResult) {
        val speculatedPatch = request.patch
        val result = speculativelyEquals(speculatedPatch, backendPatch, request, isBatchMode)
        if (result.isEqualOrEquivalent()) {
          if (logger.isTraceEnabled) logger.trace { "Client and backend patches are ${result.name}. Skipping full rebase..." }
          if (backendPatch != null) {
            requireNotNull(speculatedPatch)
            if(result == SpeculativelyEqualsResult.Equivalent) {
              if (logger.isTraceEnabled) logger.trace {"Client and backend patches are Equivalent. Speculative:\n${speculatedPatch.printToString()}\nBackend:\n${backendPatch.printToString()}\n. Do virtual rebase"}
              // Equivalent but not identical patches trigger a virtual rebase. dropWhile with an
              // identity check keeps this request and every request queued after it, and the
              // registry updates their versions from the backend patch.
              patchHandlerRegistry.updatePendingRequestsVersions(request, backendPatch, requestsQueue.dropWhile { it !== request }, rebaseSession)
            }
            FrontendAsyncRequestExecutorHelper.applyBackendFeaturesOnlyAndUpdate(backendPatch, rebaseSession, request, session)
          }
          //If client predicted succeed finish action
          request.status = RequestStatus.COMPLETED
          return 0
        }
      }
      else if (backendPatch == null) {
        if (logger.isTraceEnabled) logger.trace { "Empty patch. Skipping rebase..." }
        request.status = RequestStatus.COMPLETED
        return 0
      }

      // Selects the patch used to detect conflicts. When the backend patch is null or holds only
      // commands, the request's own speculative patch is used; the require holds because plain
      // requests with a null patch have already returned. For other immediate-result requests, the
      // client patch is used with the union of both patches' item versions. Otherwise the backend
      // patch is used.
      val patch = when {
        backendPatch == null || isCmdResponse(backendPatch, request) -> {
          require(request is FrontendAsyncRequestWithImmediateResult)
          request.patch
        }
        request is FrontendAsyncRequestWithImmediateResult -> {
          // client patch carrying the item versions of both the client and the backend patches
          val mergedExpectedItemVersions = (request.patch.expectedItemVersions union backendPatch.expectedItemVersions).toList()
          val mergedUpdatedItemVersions = (request.patch.updatedItemVersions union backendPatch.updatedItemVersions).toList()
          request.patch.copy(expectedItemVersions = mergedExpectedItemVersions, updatedItemVersions = mergedUpdatedItemVersions)
        }
        else -> backendPatch
      }

      // The caret hint is cleared before the rollback and again after the patch is applied, so a
      // value recorded during this rebase does not leak into the next one.
      val caretRestoreHelper = CaretRestoreHelper.getInstance()
      caretRestoreHelper.lastCaretBeforeRollbackLeansForward = null
      // The request is still EXECUTING here, so it is itself a rollback candidate. Because it is
      // marked COMPLETED right after, rollForwardRevertedRequests never redoes it, and the backend
      // patch stands in place of its local effect.
      val undoneReqNum = rollbackConflictingRequests(patch, rebaseSession)
      rebaseSession.trackConflict(request, undoneReqNum)

      request.status = RequestStatus.COMPLETED
      if (backendPatch != null) {
        //if request is type of editor request disable caret position keeping while the backend patch is applied
        val editor = (request as? FrontendEditorActionRequest)?.editorId?.toEditorOrNull()
        editor?.putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, true)
        // The backend patch is applied after the rollback, so the undone requests are redone on
        // top of it.
        applyBackendPatch(backendPatch, rebaseSession, request)
        editor?.putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, null)
      }
      caretRestoreHelper.lastCaretBeforeRollbackLeansForward = null
      return undoneReqNum
    } finally {
      // The span is ended on every exit path, including the early returns and exceptions above.
      val finishTime = currentTimeWithAdjustment(delta)
      backendSpan.setAttribute("finish time", finishTime)
      backendSpan.setAttribute("delta", delta)
      backendSpan.end(finishTime, TimeUnit.NANOSECONDS)
    }

  }

  // The batch flag is inverted when delegating, so single-request responses get the other
  // comparison mode.
  private fun speculativelyEquals(speculatedPatch: RdPatch?, backendPatch: RdPatch?, request: FrontendAsyncRequestWithImmediateResult, isBatchMode: Boolean): SpeculativelyEqualsResult =
    FrontendAsyncRequestExecutorHelper.speculativelyEquals(speculatedPatch, backendPatch, request, !isBatchMode)

  // Logs the failure and undoes the request's local change only if it is still EXECUTING; a
  // CANCELLED_EXECUTING request is only marked finished. Only this request is undone, so no other
  // queued request is reverted and nothing needs a roll-forward.
  private fun handleFailure(response: RdFailureResponse, request: FrontendAsyncRequest, rebaseSession: FrontendRebaseSession, delta: Long) {
    var undoneReqNum = 0

    val requestModel = request.createModel()
    val telemetryData = null
    val requestHolder = RdRequestHolder(request.id, requestModel, DEFAULT_RETRY, telemetryData)
    val remoteContext = requestHolder.getRemoteContext()
    val startTime = currentTimeWithAdjustment(delta)
    val backendSpan = rdctTracer().spanBuilder("client: backend activity failed")
      .setSpanKind(SpanKind.CLIENT)
      .setParent(remoteContext)
      .setAttribute("start time", startTime)
      .setStartTimestamp(startTime, TimeUnit.NANOSECONDS)
      .startSpan()

    try {
      logger.error("Can't execute $request, reason: ${response.message}")
      if (request.status == RequestStatus.EXECUTING) {
        request.undo(rebaseSession)
        ++undoneReqNum
      }
      request.status = RequestStatus.CANCELLED_COMPLETED
    } finally {
      val finishTime = currentTimeWithAdjustment(delta)
      backendSpan.setAttribute("finish time", finishTime)
      backendSpan.setAttribute("delta", delta)
      backendSpan.end(finishTime, TimeUnit.NANOSECONDS)
    }
    rebaseSession.trackConflict(request, undoneReqNum)
  }

  // The first retry response puts the request back to PENDING so that executeNextRequest resends
  // it with the same id. When a later retry response arrives and the customizer does not force it,
  // the request is cancelled instead.
  private fun handleRetry(request: FrontendAsyncRequest, response: RdRetryResponse) {
    if (request.status == RequestStatus.CANCELLED_EXECUTING) {
      if (logger.isTraceEnabled) logger.trace { "Cannot re-try $request" }
      request.status = RequestStatus.CANCELLED_COMPLETED
      return
    }

    // The timestamp check runs only in unit-test mode.
    if (application.isUnitTestMode) {
      require(response.retryTimestamp.timestamp >= 0L) { "Invalid retry timestamp" }
    }

    // The application-level RetryCustomizer is consulted on every retry response, before the
    // counter is incremented. It can keep a request retrying past the limit.
    val service = application.service<FrontendAsyncRequestExecutor.RetryCustomizer>()
    val forceRetry = service.retry(request, response)

    // The counter starts from whatever the request carries. Example: the first retry gives 1 and
    // the request is retried; the second gives 2, which exceeds the limit unless forceRetry is
    // set.
    request.retryCounter++
    if (request.retryCounter > 1 && !forceRetry) {
      if (logger.isTraceEnabled) logger.trace { "Retry trials exceeded max limit (1)" }

      // Without a speculative patch there is nothing for other requests to conflict with, so the
      // request alone is undone, in a throwaway rebase session.
      if(request !is FrontendAsyncRequestWithImmediateResult || request.patch == null) {
        request.undo(FrontendRebaseSession.createEmpty())
        request.status = RequestStatus.CANCELLED_COMPLETED
        return
      }

      val sessionType = RebaseSessionType.RETRY
      val conflictTracker = ConflictTracker(sessionType, null, null, 0, 1)
      val caretMovementTracker = CaretMovementTracker()
      // Abandoning a request with a speculative patch rolls back the queued requests that conflict
      // with that patch. It then cancels the request and redoes the rest within a RETRY session
      // that is reported like the others.
      val rebaseSession = FrontendRebaseSession.createEmpty(sessionType, conflictTracker, caretMovementTracker)
      try {
        DocumentSynchronizerListenersOld.getInstance(session).addListener(rebaseSession)
        val undoneReqNum = rollbackConflictingRequests(request.patch!!, rebaseSession)
        rebaseSession.trackConflict(request, undoneReqNum)
        request.status = RequestStatus.CANCELLED_COMPLETED
        val redoneReqNum = rollForwardRevertedRequests(rebaseSession)

        if (logger.isTraceEnabled) {
          logger.trace { "Cancelling request was done; request queue size: ${requestsQueue.size}, undone requests: $undoneReqNum, redone requests: $redoneReqNum, cancelled requests: ${undoneReqNum - redoneReqNum}." }
        }
      }
      finally {
        DocumentSynchronizerListenersOld.getInstance(session).removeListener(rebaseSession)
        caretMovementTracker.reportAllMovements(conflictTracker)
        conflictTracker.reportSummary()
      }
    }
    else {
      if (logger.isTraceEnabled) logger.trace { "Re-trying $request at ${request.retryCounter} time, reason: ${response.message}" }
      // The request stays at the head as PENDING, so executionInProgress becomes false and
      // executeNextRequest can resend it.
      request.status = RequestStatus.PENDING
    }
  }

  //rd-listener
  private fun executeNextRequest() {
    // Builds the next batch from the queue. Completed requests it passes are removed, and up to 10
    // consecutive requests from the same client are collected as long as each allows batching and
    // the behaviour supports it. Example: [done, A, B, N], where N is not batchable, sends [A, B],
    // and N goes out alone next time. [N, A] sends [N] only.
    val iterator = requestsQueue.iterator()
    var prevRequest: FrontendAsyncRequest? = null
    val nextRequests = SmartList<FrontendAsyncRequest>()
    iteration@ while (iterator.hasNext()) {
      val nextRequest = iterator.next()
      //drop all executed requests and move on to the new ones
      if (nextRequest.status.isCompleted) {
        iterator.remove()
        continue@iteration
      }
      // Batching needs both the request's consent and the global behaviour switch. If either is
      // off, the request can only be sent as the first and only entry of a batch.
      val batchingAllowed = nextRequest.isBatchingAllowed() && FrontendAsyncRequestExecutorBehaviour.getInstance().supportBatching()
      when {
        //supported only one request
        !batchingAllowed && nextRequests.isNotEmpty() -> break@iteration

        //do not batch requests from different clients
        prevRequest != null && prevRequest.clientId != nextRequest.clientId -> break@iteration

        else                                -> {
          nextRequests.add(nextRequest)
          prevRequest = nextRequest

          //stop after a non-batchable request or a full batch
          if (!batchingAllowed || nextRequests.size == 10) {
            break@iteration
          }
        }
      }
    }

    // The queue may hold only finished or already-sent work, in which case nothing is sent.
    if (nextRequests.isEmpty()) {
      return
    }

    doExecute(nextRequests)
  }

  //rd-callback
  private suspend fun backendChanged(patchWithMetadata: RdPatchWithMetadata) {
    // Backend-originated patches share the same mutex, nesting guard and recovery path as
    // responses.
    runGuardedWithRecovery {
      doBackendChanged(patchWithMetadata)
    }
  }

  // Runs the action while holding executionMutex, with nestedExecutionGuard set for its duration.
  // Cancellation exceptions are rethrown untouched. Any other throwable is logged, reported
  // through fireProblemOccurred, and followed by recoverState. A nested call fails the require,
  // and that failure also goes through recovery.
  private suspend fun runGuardedWithRecovery(action: () -> Unit) {
    try {
      synchronizeWithPatchEngine {
        require(!nestedExecutionGuard)
        nestedExecutionGuard = true
        try {
          action()
        }
        finally {
          nestedExecutionGuard = false
        }
      }
    }
    catch (t: Throwable) {
      if (t is ProcessCanceledException || t is CancellationException) {
        throw t
      }
      if (application.isUnitTestMode && disabledRecoveryErrorLogging) {
        logger.warn("Error occurred when handling request", t)
      }
      else {
        logger.error("Error occurred when handling request", t)
      }
      FrontendAsyncRequestExecutorHelper.fireProblemOccurred(session, t)

      recoverState(t)
    }
  }

  // Handles a patch the backend produced on its own. Conflicting queued requests are undone newest
  // first, the patch is applied, and reverted requests are redone oldest first. The conflict
  // tracker is seeded with the patch's change reason and batch size.
  private fun doBackendChanged(rdPatchWithMetadata: RdPatchWithMetadata) {
    ThreadingAssertions.assertEventDispatchThread()
    val patch = rdPatchWithMetadata.patch
    if (recoveringInProgress) {
      if (logger.isTraceEnabled) logger.trace { "Skipping backend change during recovering, patch: ${patch.printToString()}" }
      return
    }

    if (logger.isTraceEnabled) logger.trace { ">> applying backend changes, patch: ${patch.printToString()}" }
    val startTime = System.nanoTime()
    val sessionType = RebaseSessionType.BACKEND_CHANGE
    val conflictTracker = ConflictTracker(sessionType,
                                          rdPatchWithMetadata.changeReason,
                                          rdPatchWithMetadata.changeReasonExtra,
                                          rdPatchWithMetadata.batchSize,
                                          1)
    val caretMovementTracker = CaretMovementTracker()
    val rebaseSession = FrontendRebaseSession.createEmpty(sessionType, conflictTracker, caretMovementTracker)
    try {
      DocumentSynchronizerListenersOld.getInstance(session).addListener(rebaseSession)
      val undoneReqNum = rollbackConflictingRequests(patch, rebaseSession)
      // A null request records the conflict as caused by the backend change rather than by a
      // response to one of our requests.
      rebaseSession.trackConflict(null, undoneReqNum)
      applyBackendPatch(patch, rebaseSession, null)

      val redoneReqNum: Int = rollForwardRevertedRequests(rebaseSession)

      if (logger.isTraceEnabled) logger.trace { "<< applying backend changes; time: ${(System.nanoTime() - startTime) / 1E6}, request queue size: ${requestsQueue.size}, undone requests: $undoneReqNum, redone requests: $redoneReqNum, cancelled requests: ${undoneReqNum - redoneReqNum}." }
    }
    finally {
      DocumentSynchronizerListenersOld.getInstance(session).removeListener(rebaseSession)
      caretMovementTracker.reportAllMovements(conflictTracker)
      conflictTracker.reportSummary()
    }
  }

  // Iterates from the newest request to the oldest, so undos are applied in reverse order of the
  // original edits. Every eligible request is checked, not just a prefix. Cancelled-executing,
  // reverted and completed requests are skipped, and each request that conflicts gets the reverted
  // form of its status before its undo.
  private fun rollbackConflictingRequests(patch: RdPatch, rebaseSession: FrontendRebaseSession): Int {
    val backIt = requestsQueue.descendingIterator()
    var undoneReqNum = 0
    while (backIt.hasNext()) {
      val request = backIt.next()
      if (!(request.status == RequestStatus.CANCELLED_EXECUTING
            || request.status.isReverted
            || request.status.isCompleted)) {
        require(request.status == RequestStatus.PENDING || request.status == RequestStatus.EXECUTING) { "Unexpected status: ${request.status}" }

        if (request.conflictWith(patch)) {
          if (logger.isTraceEnabled) logger.trace { "undoing $request" }
          request.status = request.status.revert()
          // The rebase listener, if any, is notified before the undo actually runs.
          FrontendAsyncRequestExecutorHelper.rebaseListener?.undo(request)
          request.undo(rebaseSession)
          if (logger.isTraceEnabled) logger.trace { "$request was undone" }
          ++undoneReqNum
        }
        else {
          if (logger.isTraceEnabled) logger.trace { "non-conflicting request: $request" }
        }
      }
      else {
        if (logger.isTraceEnabled) logger.trace {
          "skip request with status=${request.status} " +
          "request.status.isReverted()=${request.status.isReverted} " +
          "request.status.isCompleted()=${request.status.isCompleted} $request"
        }
      }
    }
    if (logger.isTraceEnabled) logger.trace { "$undoneReqNum requests were undone. HasMore: ${backIt.hasNext()}" }

    return undoneReqNum
  }

  // Restores the pre-revert status before redoing the request. A throwing redo is logged rather
  // than propagated; the request is then moved to its cancelled status and false is returned, so
  // the rest of the roll-forward continues.
  private fun rollForwardRequest(request: FrontendAsyncRequest, rebaseSession: FrontendRebaseSession): Boolean {
    request.status = request.status.undoRevert()
    if (logger.isTraceEnabled) logger.trace { "redoing $request" }
    FrontendAsyncRequestExecutorHelper.rebaseListener?.redo()
    val redoingResult = try {
      request.redo(rebaseSession)
      true
    } catch(t: Throwable) {
      logger.error("Redoing of request $request failed with exception", t)
      false
    }
    if (!redoingResult) {
      if (logger.isTraceEnabled) logger.trace { "$request was cancelled" }
      request.status = request.status.cancel()
      return false
    }
    if (logger.isTraceEnabled) logger.trace { "$request was redone" }
    return true
  }

  // Redoes reverted requests from oldest to newest. A request that ends up CANCELLED_PENDING was
  // never sent, so it is removed at once. A CANCELLED_EXECUTING request stays in the queue because
  // its response must still match a queue entry.
  private fun rollForwardRevertedRequests(rebaseSession: FrontendRebaseSession): Int {
    val iterator = requestsQueue.iterator()
    var redoneReqNum = 0
    while (iterator.hasNext()) {
      val request = iterator.next()
      if (!request.status.isReverted) continue
      if (rollForwardRequest(request, rebaseSession)) {
        ++redoneReqNum
      }
      if (request.status == RequestStatus.CANCELLED_PENDING) {
        iterator.remove()
      }
    }
    // Restored changes are reported once, as the total for the whole pass.
    rebaseSession.trackRestoredChanges(redoneReqNum)
    return redoneReqNum
  }

  private fun applyBackendPatch(patch: RdPatch, rebaseSession: FrontendRebaseSession, request: FrontendAsyncRequest?) {
    FrontendAsyncRequestExecutorHelper.applyBackendPatch(patch, rebaseSession, request, session)
  }

  // Marks recovery as active and then yields, so other coroutines can run while the flag is set,
  // and messages arriving in that window are dropped. The recovery dialog receives a snapshot
  // supplier of the queue and the queue's clear function. The flag is reset even if recovery
  // throws.
  protected suspend fun recoverState(reason: Throwable) {
    if (logger.isTraceEnabled) logger.trace { "recoverState called" }

    ThreadingAssertions.assertEventDispatchThread()

    recoveringInProgress = true
    yield()
    try {
      logger.warn(">> Start recovering states after exception...")
      recoverWithModalDialog(session, reason, ::requestQueueItems, requestsQueue::clear)
      logger.warn("<< End recovering states")
    }
    finally {
      recoveringInProgress = false
    }
  }

  override fun allowPumpProtocolUnderCurrentModality() {
    IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()
  }

  // Has an effect only in unit-test mode, where it turns handler errors into warnings.
  override fun disableRecoveryErrorLogging(newState: Boolean) {
    disabledRecoveryErrorLogging = newState
  }

  // A true result makes handleBackendResult use the request's own speculative patch for conflict
  // detection instead of the backend patch.
  private fun isCmdResponse(backendPatch: RdPatch, request: FrontendAsyncRequest): Boolean {
    // backend patch of an immediate-result request made only of command items and carrying no item versions
    return (request is FrontendAsyncRequestWithImmediateResult &&
            backendPatch.changes.all { it is RdCmdItem }) && backendPatch.expectedItemVersions.isEmpty() && backendPatch.updatedItemVersions.isEmpty()
  }
}
