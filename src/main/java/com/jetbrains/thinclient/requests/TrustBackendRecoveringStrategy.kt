/*
 * Resynchronizes frontend editors with the backend by taking the backend's editor states as truth.
 * On the EDT, recover() notifies the document and editor hosts, then asks the backend to drop all
 * pending requests. It then fetches the states of every open editor as one patch. The patch's
 * expected item versions are registered as a rollback with the patch handler registry before the
 * patch is applied. Failures are logged and not rethrown.
 */
package com.jetbrains.thinclient.requests

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.tracing.SyncEventsLogger
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.patches.FrontendRdPatchHandlerRegistry
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutorHelper
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import com.jetbrains.rdclient.requests.PatchItemOperationType
import com.jetbrains.rdclient.requests.recovering.RecoveringStrategy
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrustBackendRecoveringStrategy(
  val session: ClientAppSession,
) : RecoveringStrategy {

  private val documentHost = FrontendDocumentHost.getInstance(session)
  private val editorHost = FrontendTextControlHost.getInstance(session)

  override suspend fun recover() {
    // Everything runs on the EDT, so the hosts' pre-recovery hooks and the editor snapshot happen
    // before any backend call.
    withContext(Dispatchers.EDT) {
      documentHost.beforeRecoveryStarts()
      editorHost.beforeRecoveryStarts()

      // Copies the ids so the request uses a fixed list even if editors open or close while
      // suspended.
      val textControlsIds = editorHost.editorsIds.toList()

      // With no editors, the method returns before asking the backend to drop requests.
      if (textControlsIds.isEmpty()) {
        logger.warn("<< No opened editors found, skipping recovering")
        return@withContext
      }

      val synchronizationModel = session.protocol.documentsOperationModel.requestResponseModel
      try {
        // Pending requests are dropped before the states are requested, so the patch is read after
        // the drop completes.
        synchronizationModel.dropAllRequests.startSuspending(Unit)

        val patch = synchronizationModel.getEditorStates.startSuspending(textControlsIds)
        // Nothing is rolled back or applied when the backend returns no patch.
        if (patch == null) {
          logger.error("Resulting patch is null")
          return@withContext
        }

        // The same empty RECOVERY rebase session goes to both the handler context and
        // applyBackendPatch.
        val rebaseSession = FrontendRebaseSession.createEmpty(SyncEventsLogger.RebaseSessionType.RECOVERY)
        val ctx = FrontendRdPatchHandlerContext(
          session, patch, null,
          PatchItemOperationType.Rollback, rebaseSession
        )
        FrontendRdPatchHandlerRegistry.getInstance().update(patch.expectedItemVersions, ctx)

        FrontendAsyncRequestExecutorHelper.applyBackendPatch(patch, rebaseSession, null, session)
      }
      catch (_: CancellationException) {
        logger.error("Recovering was cancelled")
      }
      catch (_: TimeoutException) {
        logger.error("Recovering was timed out")
      }
      catch (t: Throwable) {
        // Any other error is logged with its stack trace.
        logger.error("Error occurred during recovering", t)
      }
    }
  }

  companion object {
    private val logger = Logger.getInstance(TrustBackendRecoveringStrategy::class.java)
  }
}
