/*
 * Recovers the frontend after a protocol failure by showing a non-cancellable modal progress on
 * the EDT, failing each pending request with a "Version mismatch" response and then running the
 * session's recovering strategy. The caller supplies the pending-request snapshot and the queue
 * clearing through two callbacks.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withModalProgress
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.platform.internal.InsideRecoveryStatusService
import com.jetbrains.rd.tracing.SyncEventsLogger
import com.jetbrains.rdclient.FrontendBundle
import com.jetbrains.rdclient.protocol.IPermittedModalities
import com.jetbrains.rdclient.requests.recovering.RecoveringStrategyProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

private val logger = logger<FrontendAsyncRequestExecutor>()

@ApiStatus.Internal
@VisibleForTesting
const val MAX_RETRY_TRIALS = 1

const val MAX_BATCH_SIZE = 10

suspend fun FrontendAsyncRequestExecutorImpl.recoverWithModalDialog(session: ClientAppSession, reason: Throwable, pendingRequests: () -> List<FrontendAsyncRequest>, clearQueue: () -> Unit) {
  // We need a parent component to let the IDE understand where to put this modality.
  val parentComponent = IdeFocusManager.getGlobalInstance().focusOwner
  // With no focused component, the modal owner is guessed.
  val owner = parentComponent?.let { ModalTaskOwner.component(it) } ?: ModalTaskOwner.guess()

  coroutineScope {
    // UNDISPATCHED runs the coroutine in the caller's thread up to its first suspension, and
    // coroutineScope keeps this function suspended until recovery finishes.
    launch(start = CoroutineStart.UNDISPATCHED, context = Dispatchers.EDT) {
      val message = FrontendBundle.message("actions.recovering.editors")
      withModalProgress(owner, message, TaskCancellation.nonCancellable()) {
        // Wait for the modal window to be shown.
        yield()

        // The snapshot is taken only after the dialog is shown.
        val pendingRequests = pendingRequests()

        for (request in pendingRequests) {
          val response = RdFailureResponse("Version mismatch", request.id)
          // Completion listeners fire only for requests not yet completed, but every request is
          // marked cancelled and its failure reported as executed.
          if (!request.status.isCompleted) {
            FrontendAsyncRequestExecutorHelper.fireRequestCompleted(session, request, response)
          }
          request.status = RequestStatus.CANCELLED_COMPLETED

          FrontendAsyncRequestExecutorHelper.fireResponsesExecuted(session, listOf(response))
        }

        SyncEventsLogger.logRecovery(pendingRequests.size, reason::class.java)
        // The queue is cleared after all snapshot requests are failed, and protocol pumping is
        // then allowed under the new modality so recovery can communicate.
        clearQueue()
        allowPumpProtocolUnderCurrentModality()
        IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()
        InsideRecoveryStatusService.withFlagSuspend {
          RecoveringStrategyProvider.instance.createRecoveringStrategy(session).recover()
        }
      }
    }
  }
}
