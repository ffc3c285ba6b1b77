/*
 * Bundles what a patch item handler needs while it runs: the client session, the patch, an
 * optional request, the operation type and a rebase session that defaults to an empty one. Its
 * launch method starts coroutines in a scope owned by a per-session ScopeHolder service, so they
 * carry the current client id and run on the EDT.
 */
package com.jetbrains.rdclient.engine.handlers

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import com.jetbrains.rdclient.requests.PatchItemOperationType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class FrontendRdPatchHandlerContext(
  val session: ClientAppSession,
  val patch: RdPatch,
  val request: FrontendAsyncRequest?,
  val operation: PatchItemOperationType,
  val rebaseSession: FrontendRebaseSession = FrontendRebaseSession.createEmpty()
) {
  class ScopeHolder(val coroutineScope: CoroutineScope)

  fun launch(context: CoroutineContext = EmptyCoroutineContext,
             coroutineStart: CoroutineStart = CoroutineStart.DEFAULT,
             function: suspend CoroutineScope.() -> Unit) {
    /**
     * Context elements combine left to right, so a dispatcher or client id passed in context
     * replaces the EDT or current client id set here.
     */
    session.service<ScopeHolder>().coroutineScope.launch(ClientId.current.asContextElement() + Dispatchers.EDT + context, coroutineStart) {
      function()
    }
  }
}
