/*
 * Wraps a successful backend reply, holding an optional patch and the response, so the speculative
 * request pipeline can check it, replay it and finish it. compare checks the reply against the
 * frontend's speculative request, apply replays the backend's changes (possibly virtually),
 * complete applies features, marks the request COMPLETED and fires completion, and executed
 * reports the response. withChangeContext builds the FrontendRebaseSession those steps act on,
 * with conflict and caret trackers attached.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.document.DocumentSynchronizerListenersOld
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import com.jetbrains.rd.tracing.SyncEventsLogger
import com.jetbrains.rdclient.diagnostics.CaretMovementTracker
import com.jetbrains.rdclient.diagnostics.ConflictTracker

class SuccessResponseWrapper(
  override val requestId: Long,
  val patch: RdPatch?,
  val response: RdResponse,
  private val session: ClientAppSession,
  override val newRetryTimestamp: PatchEngineRetryTimestampWithGeneration? = null
) : BackendResponse.Success<FrontendRebaseSession, SpeculativeRequestWrapper> {
  override fun compare(req: SpeculativeRequestWrapper): SpeculativelyEqualsResult {
    val originalRequest = req.request
    // Immediate-result requests carry their own patch, so the helper compares that patch with the
    // backend's.
    if (originalRequest is FrontendAsyncRequestWithImmediateResult) {
      return FrontendAsyncRequestExecutorHelper.speculativelyEquals(originalRequest.patch, patch, originalRequest, true)
    }
    // Otherwise the reply matches only if it changes nothing: a null patch or zero changes gives
    // Equals, and any change gives Different.
    return if (patch == null || patch.changes.isEmpty()) {
      SpeculativelyEqualsResult.Equals
    }
    else {
      SpeculativelyEqualsResult.Different
    }
  }

  override fun apply(virtually: Boolean, req: SpeculativeRequestWrapper, context: FrontendRebaseSession) {
    if (patch != null) {
      FrontendAsyncRequestExecutorHelper.applyBackendChangesOnly(patch, virtually, context, req.request, session)
    }
  }

  override fun complete(req: SpeculativeRequestWrapper, context: FrontendRebaseSession) {
    if (patch != null) {
      FrontendAsyncRequestExecutorHelper.applyBackendFeaturesOnlyAndUpdate(patch, context, req.request, session)
    }
    // The status is set after the backend patch is applied and before completion listeners are
    // notified.
    req.request.status = RequestStatus.COMPLETED
    FrontendAsyncRequestExecutorHelper.fireRequestCompleted(session, req.request, response)
  }

  override fun executed() {
    FrontendAsyncRequestExecutorHelper.fireResponsesExecuted(session, listOf(response))
  }

  override fun withChangeContext(elementsInContext: Int, action: (FrontendRebaseSession) -> Unit) {
    val conflictTracker = ConflictTracker(SyncEventsLogger.RebaseSessionType.RESPONSE_HANDLING, null, null, 0, elementsInContext)
    val movementTracker = CaretMovementTracker()
    val rebaseSession = FrontendRebaseSession.createEmpty(SyncEventsLogger.RebaseSessionType.RESPONSE_HANDLING, conflictTracker, movementTracker)
    // The session listens to document changes only while action runs. The finally block
    // unregisters it, then reports caret movements into the conflict tracker before its summary,
    // even if action throws.
    try {
      DocumentSynchronizerListenersOld.getInstance(session).addListener(rebaseSession)
      action(rebaseSession)
    }
    finally {
      DocumentSynchronizerListenersOld.getInstance(session).removeListener(rebaseSession)
      movementTracker.reportAllMovements(conflictTracker)
      conflictTracker.reportSummary()
    }
  }
}
