// Stand-in for the host platform's suspending handlers of protocol calls.
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.util.setSuspend
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.withContext

/** Answers each request with the suspending handler, run as work for the client that set it. */
fun <TReq, TRes> RdCall<TReq, TRes>.setSuspendPreserveClientId(handler: suspend (Lifetime, TReq) -> TRes) {
  val clientId = ClientId.current
  setSuspend { lifetime, request -> withContext(clientId.asContextElement()) { handler(lifetime, request) } }
}

/** Answers each request with the suspending handler, run in the given context (as the host when the host set it). */
fun <TReq, TRes> RdCall<TReq, TRes>.setSuspend(context: kotlin.coroutines.CoroutineContext, handler: suspend (Lifetime, TReq) -> TRes) {
  val side = if (com.intellij.idea.AppMode.isRemoteDevHost()) com.intellij.idea.AppMode.hostContextElement() else kotlin.coroutines.EmptyCoroutineContext
  setSuspend { lifetime, request -> withContext(context + side) { handler(lifetime, request) } }
}
