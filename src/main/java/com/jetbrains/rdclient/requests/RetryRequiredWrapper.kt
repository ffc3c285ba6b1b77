/*
 * Handles a retry-required backend response for one client session. withChangeContext runs the
 * caller's action against an empty RETRY rebase session, which is registered as a document
 * synchronizer listener only while the action runs. The conflict and caret-movement trackers are
 * created fresh on each call. Their reports are produced in finally, even when the action throws.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.document.DocumentSynchronizerListenersOld
import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration
import com.jetbrains.rd.tracing.SyncEventsLogger
import com.jetbrains.rdclient.diagnostics.CaretMovementTracker
import com.jetbrains.rdclient.diagnostics.ConflictTracker

class RetryRequiredWrapper(
  private val session: ClientAppSession,
  override val requestId: Long,
  override val newGlobalRetryTimestamp: PatchEngineRetryTimestampWithGeneration
) : BackendResponse.RetryRequired<FrontendRebaseSession, SpeculativeRequestWrapper> {

  /**
   * Nothing to do once the retry has executed.
   */
  override fun executed() {
  }

  override fun withChangeContext(elementsInContext: Int, action: (FrontendRebaseSession) -> Unit) {
    val conflictTracker = ConflictTracker(
      SyncEventsLogger.RebaseSessionType.RETRY,
      null,
      null, 0, elementsInContext,
    )
    val caretMovementTracker = CaretMovementTracker()
    val emptySession = FrontendRebaseSession.createEmpty(
      SyncEventsLogger.RebaseSessionType.RETRY,
      conflictTracker,
      caretMovementTracker,
    )
    // The listener is added before the action, so document events raised by the action reach the
    // empty session.
    try {
      DocumentSynchronizerListenersOld.getInstance(session).addListener(emptySession)
      action(emptySession)
    }
    finally {
      // Removal sits in finally so a throwing action cannot leave the session registered.
      DocumentSynchronizerListenersOld.getInstance(session).removeListener(emptySession)
      // Caret movements go to the conflict tracker before its summary is reported.
      caretMovementTracker.reportAllMovements(conflictTracker)
      conflictTracker.reportSummary()
    }
  }
}
