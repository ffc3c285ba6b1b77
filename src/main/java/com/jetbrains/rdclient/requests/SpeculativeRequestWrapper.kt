/*
 * Adapts a FrontendAsyncRequest to SpeculativeRequest with a FrontendRebaseSession as context. The
 * virtual flag is passed only to immediate-result requests, the rebase listener is told only of
 * physical undo and redo, and sending is left to sendDelegate.
 */
package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration

class SpeculativeRequestWrapper(
  override val uniqueId: Long,
  val request: FrontendAsyncRequest,
  var backendChangeMarker: Long,
  val sendDelegate: SpeculativeRequestWrapper.(PatchEngineRetryTimestampWithGeneration) -> Unit,
): SpeculativeRequest<FrontendRebaseSession> {
  init {
    // The processor pairs backend replies with requests by uniqueId, so it must equal the wrapped
    // request's id.
    assert(uniqueId == request.id) { "Expected id: $uniqueId, got ${request.id}" }
  }

  override fun rollback(
    virtually: Boolean,
    context: FrontendRebaseSession,
  ) {
    if (!virtually) {
      FrontendAsyncRequestExecutorHelper.rebaseListener?.undo(request)
    }
    // Other request kinds ignore the virtual flag and undo the same way in both modes.
    if (request is FrontendAsyncRequestWithImmediateResult) {
      request.undo(context, virtually)
    }
    else {
      request.undo(context)
    }
  }

  override fun replay(
    virtually: Boolean,
    context: FrontendRebaseSession,
  ) {
    if (!virtually) {
      FrontendAsyncRequestExecutorHelper.rebaseListener?.redo()
    }
    if (request is FrontendAsyncRequestWithImmediateResult) {
      request.redo(context, virtually)
    }
    else {
      request.redo(context)
    }
  }

  override fun send(globalRetryTimestamp: PatchEngineRetryTimestampWithGeneration) {
    sendDelegate(this, globalRetryTimestamp)
  }

  override fun toString(): String {
    return "SpeculativeRequestWrapper#$uniqueId(request=$request, backendChangeMarker=$backendChangeMarker)"
  }
}
