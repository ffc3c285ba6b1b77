/*
 * Routes the request queue operations of one client app session to a single implementation, picked
 * on first use by a feature flag. Callers hand requests over with submitRequest, or with
 * executeRequest, which also suspends until the request finishes. awaitSpeculativeRequests walks a
 * snapshot of the queue and waits on each request that is still pending or executing. When the
 * request-response model extension appears, the listener readies document subscriptions, records
 * the change reasons of backend patches, and then binds the implementation to that model for the
 * extension's lifetime. The test hooks forward to a shared helper.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.DocumentsOperationModel
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.AppExtListener
import com.jetbrains.rd.tracing.BackendChangeReasonExtraStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.patches.isPatchEngineNewAsyncRequestExecutorEnabled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly
import java.util.concurrent.CancellationException

/**
 * Submits [FrontendAsyncRequest]s of a client session, delegating to the new or the old executor implementation
 */
class FrontendAsyncRequestExecutor(
  val session: ClientAppSession,
  val scope: CoroutineScope,
) : LifetimedService() {
  /**
   * Chosen on first access, so the flag value at that moment fixes the variant for the life of
   * this service; only the new variant receives the service scope.
   */
  private val impl: FrontendAsyncRequestExecutorImpl by lazy {
    if (isPatchEngineNewAsyncRequestExecutorEnabled)
      FrontendAsyncRequestExecutorNew(session, scope)
    else
      FrontendAsyncRequestExecutorOld(session)
  }

  companion object {
    fun getInstance(session: ClientAppSession): FrontendAsyncRequestExecutor {
      return session.service<FrontendAsyncRequestExecutor>()
    }

    @Deprecated("Use an overload with client app session")
    @ApiStatus.ScheduledForRemoval
    @ApiStatus.Internal
    fun getInstance(project: Project): FrontendAsyncRequestExecutor {
      // Maps the project to its frontend session's app session, so both overloads return the same
      // per-session instance.
      return getInstance(project.frontendProjectSession.appSession)
    }
  }

  /**
   * The value lives in the shared helper, not in this instance, so setting it through one executor
   * is seen through every other.
   */
  @get:TestOnly
  @set:TestOnly
  var rebaseListener: RebaseListener?
    get() = FrontendAsyncRequestExecutorHelper.rebaseListener
    set(value) {
      FrontendAsyncRequestExecutorHelper.rebaseListener = value
    }

  @TestOnly
  fun withForceRebase(lifetime: Lifetime, check: (FrontendAsyncRequest, RdPatch?) -> Boolean) {
    FrontendAsyncRequestExecutorHelper.withForceRebase(lifetime, check)
  }

  suspend fun awaitSpeculativeRequests() {
    logger.trace { "Start awaiting completion of speculative requests..." }
    // The queue is read once, so requests queued after this point are not awaited.
    for (request in requestQueueItems()) {
      // Only requests still pending or executing are awaited; requests in any other status are
      // skipped.
      if (!request.status.isExecuting && !request.status.isPending) {
        continue
      }
      try {
        logger.trace { "Awaiting $request..." }
        request.await()
        logger.trace { "Request awaiting completed for $request" }
      } catch (e: CancellationException) {
        logger.trace { "Request $request was cancelled" }
      }
    }
  }

  @RequiresEdt
  fun requestQueueItems(): List<FrontendAsyncRequest> = impl.requestQueueItems()

  val lastQueuedRequest: Long
    get() = impl.lastQueuedRequest

  @TestOnly
  fun ensureRequestQueueEmpty() {
    val items = impl.requestQueueItems()
    assert(items.isEmpty()) {
      "Pending Requests in the queue: ${items.size}.\n" + items.joinToString(separator = "\n") {
        it.printToString()
      }
    }
  }

  /**
   * Suspends until the request's status becomes completed, or throws CancellationException once
   * its status becomes cancelled.
   */
  suspend fun executeRequest(request: FrontendAsyncRequest) {
    submitRequest(request)
    request.await()
  }

  /**
   * Does not wait for the request; callers that need the result use executeRequest or await the
   * request.
   */
  fun submitRequest(request: FrontendAsyncRequest) = impl.submitRequest(request)

  @TestOnly fun isRequestQueueEmpty(): Boolean = impl.isRequestQueueEmpty()

  /**
   * Runs [action] synchronized with the patch engine.
   */
  @ApiStatus.Internal
  @DelicateCoroutinesApi
  suspend fun synchronizeWithPatchEngine(action: suspend CoroutineScope.() -> Unit) = impl.synchronizeWithPatchEngine(action)

  @TestOnly
  fun disableRecoveryErrorLogging(newState: Boolean) {
    impl.disableRecoveryErrorLogging(newState)
  }

  @TestOnly
  interface RebaseListener {
    fun undo(request: FrontendAsyncRequest)
    fun redo()
  }

  /**
   * The default refuses every retry; a subclass returns true to retry the given request after this
   * response.
   */
  open class RetryCustomizer {
    open fun retry(request: FrontendAsyncRequest, response: RdRetryResponse): Boolean = false
  }

  class MyModelListener : AppExtListener<DocumentsOperationModel, RequestResponseModel> {
    override fun extensionCreated(
      lifetime: Lifetime,
      session: ClientAppSession,
      parent: DocumentsOperationModel,
      model: RequestResponseModel,
    ) {
      FrontendDocumentHost.getInstance(session).ensureProtocolSubscriptionsReady()
      // Registers each incoming patch's change-reason extra as an allowed value, and does so
      // before the implementation is bound to the model.
      model.backendPatches.advise(lifetime) { patchEnvelope: RdPatchWithMetadata ->
        service<BackendChangeReasonExtraStorage>().addAllowedValue(patchEnvelope.changeReasonExtra)
      }

      // Uses getInstance so that this session's single service, with its lazily chosen
      // implementation, is bound to the model.
      getInstance(session).impl.bindWithModel(lifetime, model)
    }
  }

}

private val logger = Logger.getInstance(FrontendAsyncRequestExecutor::class.java)
