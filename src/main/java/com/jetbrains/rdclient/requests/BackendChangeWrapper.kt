/*
 * Wraps one backend patch and its metadata as a backend-originated change for frontend rebasing.
 * It reports conflicts with pending speculative requests and applies the patch through
 * FrontendAsyncRequestExecutorHelper. It also runs actions inside a fresh empty
 * FrontendRebaseSession that listens to document synchronization and reports conflict and caret
 * statistics afterwards.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.document.DocumentSynchronizerListenersOld
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.tracing.SyncEventsLogger
import com.jetbrains.rdclient.diagnostics.CaretMovementTracker
import com.jetbrains.rdclient.diagnostics.ConflictTracker

internal class BackendChangeWrapper(
  val patchWithMetadata: RdPatchWithMetadata,
  val session: ClientAppSession,
) : BackendOriginatedChange<FrontendRebaseSession, SpeculativeRequestWrapper> {
  override fun conflictsWith(req: SpeculativeRequestWrapper): Boolean =
    req.request.conflictWith(patchWithMetadata.patch)

  override fun apply(context: FrontendRebaseSession) {
    FrontendAsyncRequestExecutorHelper.applyBackendPatch(patchWithMetadata.patch, context, null, session)
  }

  override fun withChangeContext(elementsInContext: Int, action: (FrontendRebaseSession) -> Unit) {
    val session1 = SyncEventsLogger.RebaseSessionType.BACKEND_CHANGE
    val conflictTracker = ConflictTracker(
      session1,
      patchWithMetadata.changeReason,
      patchWithMetadata.changeReasonExtra,
      patchWithMetadata.batchSize,
      elementsInContext,
    )
    val caretMovementTracker = CaretMovementTracker()

    val executor = FrontendRebaseSession.createEmpty(
      session1,
      conflictTracker,
      caretMovementTracker,
    )
    try {
      // The session listens for document synchronization only while action runs, and the finally
      // block removes it even if action throws, so no stale listener remains.
      DocumentSynchronizerListenersOld.getInstance(session).addListener(executor)
      action(executor)
    }
    finally {
      DocumentSynchronizerListenersOld.getInstance(session).removeListener(executor)
      // Caret movements are passed into the conflict tracker before reportSummary is called.
      caretMovementTracker.reportAllMovements(conflictTracker)
      conflictTracker.reportSummary()
    }
  }
}
