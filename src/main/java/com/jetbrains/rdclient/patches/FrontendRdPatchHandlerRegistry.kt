/*
 * Dispatches patch item versions and items to handlers registered through an extension point,
 * choosing each handler by the value's runtime class. Versions are validated or updated and items
 * are applied, and each handler call is wrapped so that an exception is logged rather than thrown.
 * It also rebases pending immediate-result requests over a backend patch: conflicting requests are
 * undone newest first, the backend changes are applied, and then all of them except the triggering
 * request are redone.
 */
package com.jetbrains.rdclient.patches

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.platform.util.TwoKeyedExtensionCache
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutorHelper
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import com.jetbrains.rdclient.requests.FrontendRebaseSession

private val logger = logger<FrontendRdPatchHandlerRegistry>()

@Service
@Suppress("UNCHECKED_CAST")
class FrontendRdPatchHandlerRegistry {
  companion object {
    fun getInstance(): FrontendRdPatchHandlerRegistry = service()
  }

  // Handlers are looked up two ways: by version class for validate and update, and by item class
  // for apply.
  private val itemHandlersCache = TwoKeyedExtensionCache(
    FrontendRdPatchItemHandler.EP as ExtensionPointName<FrontendRdPatchItemHandler<RdPatchItemVersion, RdPatchItem>>)

  fun validate(versions: List<RdPatchItemVersion>, context: FrontendRdPatchHandlerContext): Boolean {
    for (version in versions) {
      val result = logger.runAndLogException {
        val handler = itemHandlersCache.getByKey1(version.javaClass)
        handler.validate(version, context)
      }
      // A handler that throws yields null, so only an explicit false stops the loop; a failing
      // handler counts as passing.
      if (result == false) {
        return false
      }
    }
    return true
  }

  fun update(versions: List<RdPatchItemVersion>, context: FrontendRdPatchHandlerContext) {
    for (version in versions) {
      logger.runAndLogException {
        val handler = itemHandlersCache.getByKey1(version.javaClass)
        handler.update(version, context)
      }
    }
  }

  fun apply(items: List<RdPatchItem>, context: FrontendRdPatchHandlerContext) {
    // The rebase session receives the whole item list before any handler runs.
    context.rebaseSession.beforeApply(items)

    for (item in items) {
      logger.runAndLogException {
        val handler = itemHandlersCache.getByKey2(item.javaClass)
        handler.apply(item, context)
      }
    }
  }

  fun updatePendingRequestsVersions(
    request: FrontendAsyncRequestWithImmediateResult,
    backendPatch: RdPatch,
    pendingRequests: Iterable<FrontendAsyncRequest>,
    rebaseSession: FrontendRebaseSession,
  ) {
    // Precondition: request must head the pending queue, and first() throws if the queue is empty.
    assert(pendingRequests.first() === request) { "first request must be $request" }

    // undo all pending requests that conflict with the backend patch in reverse order,
    // apply the backend patch, then redo them except the request itself
    val requests = pendingRequests.filterIsInstance<FrontendAsyncRequestWithImmediateResult>()
    // Only immediate-result requests are checked, so other requests in the queue are neither
    // undone nor redone.
    val conflictingRequests = requests.filter { it.conflictWith(backendPatch) }.toList()

    // Undoing newest first means each undo sees the state that its own request left behind.
    conflictingRequests.reversed().forEach {
      it.undo(rebaseSession, true)
    }

    FrontendAsyncRequestExecutorHelper.applyBackendChangesOnly(
      backendPatch,
      true,
      rebaseSession,
      request,
      request.session)

    conflictingRequests.filter { it !== request }.forEach {
      it.redo(rebaseSession, true)
    }
  }
}
