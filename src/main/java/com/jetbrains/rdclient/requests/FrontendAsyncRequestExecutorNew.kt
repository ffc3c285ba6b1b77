/*
 * Runs speculative frontend requests against a backend and reconciles them with the backend's
 * patches and responses. Submitted requests get an increasing id and go into a
 * SpeculativeQueueProcessor, whose send callback either fires them on the protocol or holds them
 * until the backend is bound. Backend patches and responses arriving through bindWithModel are
 * wrapped and passed to a BackendChangesProcessingScheduler, whose processing pass runs
 * processBackendPatchesAndRecover under executionMutex. If a pass throws, recoverState raises a
 * recovery flag, drops all traffic and responses to older requests, and cancels pending requests
 * through a modal dialog.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.util.coroutines.childScope
import com.intellij.remoteDev.tracing.currentTime
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdPatchItemId
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration
import com.jetbrains.rd.ide.requests.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.SynchronousScheduler
import com.jetbrains.rd.util.threading.coroutines.asCoroutineDispatcher
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.protocol.IPermittedModalities

import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import org.jetbrains.annotations.ApiStatus

private val logger: Logger = logger<FrontendAsyncRequestExecutorNew>()

@ApiStatus.Experimental
class FrontendAsyncRequestExecutorNew(val session: ClientAppSession, val scope: CoroutineScope) : FrontendAsyncRequestExecutorImpl {
  // Serializes every synchronizeWithPatchEngine action, including each scheduler pass, so two
  // passes over the queue processor never interleave.
  private val executionMutex = Mutex()

  // True only while processBackendPatchesAndRecover runs; its require fails on re-entry rather
  // than letting a nested pass mutate the queue mid-drain.
  @Volatile
  private var nestedExecutionGuard = false

  // All work with the underlying collections is performed only from EDT
  private val queueProcessor = SpeculativeQueueProcessor<FrontendRebaseSession, SpeculativeRequestWrapper>(StatisticsCollector())

  // Starts at -1 so incrementAndGet hands out 0 as the first id, and lastQueuedRequest reports -1
  // while nothing has been submitted.
  private val requestIdCounter = AtomicLong(-1)

  // When true and in unit test mode, processing errors are logged as warnings instead of errors.
  private var disabledRecoveryErrorLogging = false

  // Responses with a smaller request id are ignored; -1 means none are. For example, if the
  // counter is 7 when recovery starts, this becomes 8, so responses for ids 0 through 7 are
  // dropped.
  private var leastSaneRequest: Long = -1
  // While set, incoming patches, incoming responses and new submissions are all discarded.
  private var isRecoveryInProgress = false

  // The child scope dispatches on the protocol's scheduler, and each pass takes the mutex before
  // draining the collected backend changes.
  private val scheduler = BackendChangesProcessingScheduler(
    scope.childScope("ProtocolProcessor", session.protocol.scheduler.asCoroutineDispatcher),
    process = { queue -> synchronizeWithPatchEngine { processBackendPatchesAndRecover(queue) } }
  )

  // Holds sends made before the backend is bound; it becomes null in initialize, after which sends
  // go out directly.
  private var beforeInitializedQueue: ArrayDeque<() -> Unit>? = ArrayDeque()

  override val lastQueuedRequest: Long get() = requestIdCounter.get()

  // Both flags are set before the suspension, so anything arriving during the dialog is skipped
  // and cannot be applied on top of the state being discarded.
  private suspend fun recoverState(reason: Throwable) {
    ThreadingAssertions.assertEventDispatchThread()
    ThreadingAssertions.assertWriteIntentReadAccess()

    isRecoveryInProgress = true
    leastSaneRequest = requestIdCounter.get() + 1

    // Suspends once with the recovery flag already set, letting other work queued on the
    // dispatcher run before the dialog opens.
    yield()
    try {
      logger.warn(">> Start recovering states after exception...")
      // The dialog receives a lambda that lists the pending requests and one that cancels and
      // removes them.
      recoverWithModalDialog(
        session,
        reason,
        { queueProcessor.getPendingRequests().map { it.request } },
        { queueProcessor.cancelAndRemoveAllPending() },
      )
      logger.warn("<< End recovering states")
    }
    finally {
      // Cleared in finally so a failing recovery does not leave the executor discarding all
      // traffic forever.
      isRecoveryInProgress = false
    }
  }

  override fun bindWithModel(lifetime: Lifetime, model: RequestResponseModel) {
    // With SynchronousScheduler the handler runs on whatever thread delivers the signal, so this
    // code only wraps and schedules.
    model.backendPatches.setScheduler(SynchronousScheduler)
    model.backendPatches.advise(lifetime) { patchWithMetadata ->
      val patch = patchWithMetadata.patch
      if (isRecoveryInProgress) {
        if (logger.isTraceEnabled) {
          logger.trace("Skipping patch $patch. Recovery is in progress")
        }
        return@advise
      }

      val wrapper = BackendChangeWrapper(patchWithMetadata, session)
      // The set of item ids touched by the patch, from both the expected and updated versions,
      // with duplicates collapsed; it goes to the scheduler with the wrapper.
      val ids = (patch.expectedItemVersions.asSequence() + patch.updatedItemVersions.asSequence()).map { it.id }.toSet()
      scheduler.schedule(wrapper, ids)
    }

    model.responsesWithTime.setScheduler(SynchronousScheduler)
    // single() throws unless each message carries exactly one response.
    model.responsesWithTime.advise(lifetime) { responses ->
      val response = responses.responses.single()

      // responses to requests issued before the last recovery started are skipped
      if (isRecoveryInProgress || response.requestId < leastSaneRequest) {
        if (logger.isTraceEnabled) {
          logger.trace("Skipping response $response: isRecoveryInProgress=$isRecoveryInProgress, lastBrokenRequest=$leastSaneRequest, response.requestId=${response.requestId}")
        }
        return@advise
      }

      // Only a success response carrying a patch contributes item ids; failures, retries and
      // patchless successes schedule with an empty set.
      val ids: Set<RdPatchItemId> = when (response) {
        is RdSuccessResponse -> response.patch?.let { patch -> (patch.expectedItemVersions.asSequence() + patch.updatedItemVersions.asSequence()).map { it.id }.toSet() } ?: setOf()
        else -> setOf()
      }

      if (logger.isTraceEnabled) {
        logger.trace("Got response $response with ids $ids")
      }

      val responseWrapper = createResponseWrapper(responses)
      scheduler.schedule(responseWrapper, ids)
    }

    // Binding flushes the requests that were deferred before the backend was ready.
    model.backendBound.advise(lifetime) { initialize() }
  }

  // A failure response is treated like a success with a null patch; a retry response goes through
  // handleResponse, and any other type throws.
  private fun createResponseWrapper(responses: RdResponses): BackendResponse<FrontendRebaseSession, SpeculativeRequestWrapper> =
    when (val response = responses.responses.single()) {
      is RdSuccessResponse -> SuccessResponseWrapper(response.requestId, response.patch, response, session)
      is RdFailureResponse -> SuccessResponseWrapper(response.requestId, null, response, session)
      is RdRetryResponse -> handleResponse(response)
      else -> error("Unexpected response: $response")
    }

  // A retry is counted only when it is for the head of the pending queue and no backend responses
  // have been applied since that request was sent; first() throws if the queue is empty. A counter
  // already at 1 turns the retry into a patchless success that ends the request, otherwise it is
  // incremented. So a counter at 0 is retried once, and the next retry ends it.
  private fun handleResponse(response: RdRetryResponse) : BackendResponse<FrontendRebaseSession, SpeculativeRequestWrapper> {
    val firstRequest = queueProcessor.getPendingRequests().first()

    val currentBackendChangesMarker = queueProcessor.appliedResponsesCount()

    if (firstRequest.uniqueId == response.requestId && currentBackendChangesMarker == firstRequest.backendChangeMarker) {
      val request = firstRequest.request

      if (request.retryCounter == 1) {
        if (logger.isTraceEnabled) {
          logger.trace("Max retry amount exceeded for request $request. Cancelling it")
        }
        return SuccessResponseWrapper(response.requestId, null, response, session, response.retryTimestamp.fromModel())
      }
      else {
        request.retryCounter++
        if (logger.isTraceEnabled) {
          logger.trace("Re-trying $request at ${request.retryCounter} time, reason: ${response.message}")
        }
      }

      return RetryRequiredWrapper(session, response.requestId, response.retryTimestamp.fromModel())
    }

    // A retry for a non-head request, or one sent before later backend changes, still asks for a
    // retry but leaves the counter unchanged.
    if (logger.isTraceEnabled) {
      logger.trace("Got retry response for request ${firstRequest.request}. FirstInQueue=${firstRequest.uniqueId == response.requestId}, wereChangesFromBackendApplied=${currentBackendChangesMarker != firstRequest.backendChangeMarker}")
    }

    return RetryRequiredWrapper(session, response.requestId, response.retryTimestamp.fromModel())
  }

  private fun initialize() {
    ThreadingAssertions.assertEventDispatchThread()
    val queue = beforeInitializedQueue!!
    // The field is cleared before the flush so any send triggered during it goes straight to the
    // protocol instead of into a queue already being iterated.
    beforeInitializedQueue = null
    queue.forEach { it.invoke() }
  }

  // During recovery the request is dropped before it gets an id, so ids stay dense across skipped
  // submissions.
  override fun submitRequest(request: FrontendAsyncRequest) {
    ThreadingAssertions.assertEventDispatchThread()

    if (isRecoveryInProgress) {
      if (logger.isTraceEnabled) {
        logger.trace("Skipping request $request: recovery is in progress")
      }
      return
    }

    val uniqueId = requestIdCounter.incrementAndGet()

    if (logger.isTraceEnabled) {
      logger.trace("submitRequest(request=$request, uniqueId=$uniqueId)")
    }

    request.id = uniqueId
    request.status = RequestStatus.PENDING
    request.submissionTime = System.nanoTime()

    val wrapper = createRequestWrapper(uniqueId, request)

    // Listeners hear of the submission before the queue processor can trigger the send.
    FrontendAsyncRequestExecutorHelper.fireRequestSubmitted(session, request)
    queueProcessor.submitRequest(wrapper)
  }

  private fun createRequestWrapper(uniqueId: Long, request: FrontendAsyncRequest): SpeculativeRequestWrapper {
    // The wrapper records the applied-response count at creation; its callback runs on EDT and
    // either defers the send as a closure or sends immediately.
    return SpeculativeRequestWrapper(uniqueId, request, queueProcessor.appliedResponsesCount()) { globalRetryTimestamp ->
      ThreadingAssertions.assertEventDispatchThread()
      val beforeInitializedQueue = beforeInitializedQueue
      if (beforeInitializedQueue != null) {
        if (logger.isTraceEnabled) {
          logger.trace("Executor is not initialized, adding to queue, request=$request, uniqueId=$uniqueId")
        }
        beforeInitializedQueue.add { send(request, uniqueId, globalRetryTimestamp, this) }
      }
      else {
        send(request, uniqueId, globalRetryTimestamp, this)
      }
    }
  }

  // All queued backend changes are fed to the queue processor first, then a single process call
  // runs. The whole step is non-cancellable so that a partial application is never interrupted.
  // Cancellation is logged and rethrown without recovery. Any other error is logged with the
  // pending requests and responses attached, reported to listeners, and followed by recoverState
  // on EDT.
  internal suspend fun processBackendPatchesAndRecover(queue: ArrayDeque<ChangeFromBackend<FrontendRebaseSession, SpeculativeRequestWrapper>>) {
    ThreadingAssertions.assertEventDispatchThread()

    require(!nestedExecutionGuard)
    nestedExecutionGuard = true
    try {
      try {
        writeIntentReadAction {
          Cancellation.executeInNonCancelableSection {
            while (true) {
              val backend = queue.poll() ?: break
              queueProcessor.onBackendResponse(backend)
            }

            queueProcessor.process()
          }
        }

      }
      catch (th: Throwable) {
        when (th) {
          is ProcessCanceledException, is CancellationException -> {
            logger.warn("Cancellation happened in the processing of backend changes")
            throw th
          }
          else -> {
            if (application.isUnitTestMode && disabledRecoveryErrorLogging) {
              logger.warn("Error occurred when handling request", th)
            }
            else {
              logger.error("Error occurred when handling request", th,
                           getPendingRequestsAttachment(),
                           getPendingResponseAttachment())
            }
            FrontendAsyncRequestExecutorHelper.fireProblemOccurred(session, th)
            withContext(Dispatchers.EDT) {
              recoverState(th)
            }
          }
        }
      }
    }
    finally {
      // Cleared in finally so a thrown pass does not block every later pass through the require.
      nestedExecutionGuard = false
    }
  }

  // One line per pending request, written as its id, a colon and the request's text.
  private fun getPendingRequestsAttachment() = Attachment(
    "pending-requests.txt",
    queueProcessor.getPendingRequests().joinToString("\n") { (it.request.id.toString() + ": " + it.request.toString()) }
  )

  private fun getPendingResponseAttachment() = Attachment(
    "pending-responses.txt",
    queueProcessor.getPendingResponses().joinToString("\n") {
      when (it) {
        is SuccessResponseWrapper -> "${it.requestId} (SUCCESS): ${it.response}"
        is BackendResponse.RetryRequired -> "${it.requestId} (RETRY)"
        is BackendChangeWrapper -> "backend change: ${it.patchWithMetadata.patch}"
        else -> "UNKNOWN RESPONSE: $it"
      }
    }
  )

  // Reports whatever the queue processor holds, so both pending requests and unprocessed backend
  // changes count.
  override fun isRequestQueueEmpty(): Boolean = queueProcessor.isEmpty()

  override fun requestQueueItems(): List<FrontendAsyncRequest> = queueProcessor.getPendingRequests().map { it.request }

  @DelicateCoroutinesApi
  override suspend fun synchronizeWithPatchEngine(action: suspend CoroutineScope.() -> Unit) = executionMutex.withLock {
    coroutineScope {
      action()
    }
  }

  override fun allowPumpProtocolUnderCurrentModality() {
    IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()
  }

  override fun disableRecoveryErrorLogging(newState: Boolean) {
    disabledRecoveryErrorLogging = newState
  }

  // Marks the request executing and records the applied-response count at send time.
  // handleResponse compares this marker to tell whether backend changes landed before a retry
  // arrived.
  private fun send(request: FrontendAsyncRequest, uniqueId: Long, globalRetryTimestamp: PatchEngineRetryTimestampWithGeneration, wrapper: SpeculativeRequestWrapper) {
    if (logger.isTraceEnabled) {
      logger.trace("send(request=$request, uniqueId=$uniqueId, globalRetryTimestamp=$globalRetryTimestamp)")
    }

    val patchModel = request.createModel()
    val modelWithTime = RdRequests(listOf(RdRequestHolder(uniqueId, patchModel, globalRetryTimestamp.toModel())), currentTime)
    request.status = RequestStatus.EXECUTING
    wrapper.backendChangeMarker = queueProcessor.appliedResponsesCount()

    session.protocol.documentsOperationModel.requestResponseModel.requestsWithTime.fire(modelWithTime)
    FrontendAsyncRequestExecutorHelper.fireRequestsSent(session, listOf(request))
  }

  // Forwards rebase statistics to the session. A conflicting request is reported only when the
  // change that caused the rebase is a response; a plain backend patch reports none. The undone
  // count is passed as the number of conflicts.
  private class StatisticsCollector : RebaseConflictStatisticsCollector<FrontendRebaseSession, SpeculativeRequestWrapper> {
    override fun collectRebase(
      context: FrontendRebaseSession,
      conflictingRequest: SpeculativeRequestWrapper?,
      response: ChangeFromBackend<FrontendRebaseSession, SpeculativeRequestWrapper>?,
      undoneRequests: Int
    ) {
      context.trackConflict(
        request = (conflictingRequest?.request)?.takeIf { response is BackendResponse<*, *> },
        conflicts = undoneRequests
      )
    }

    override fun collectRedone(
      context: FrontendRebaseSession,
      undoneRequests: Int
    ) {
      context.trackRestoredChanges(count = undoneRequests)
    }
  }
}
