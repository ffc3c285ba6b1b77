// Stand-in for the host platform's suspending handlers of protocol sources.
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Handles each value in a coroutine of its own, in the context given and as work for the client
 * that advised; the coroutines are cancelled when the lifetime ends.
 */
fun <T> ISource<T>.adviseSuspendPreserveClientId(lifetime: Lifetime, context: CoroutineContext, start: CoroutineStart = CoroutineStart.DEFAULT, handler: suspend (T) -> Unit) {
  val clientId = ClientId.current
  val logErrors = CoroutineExceptionHandler { _, e -> Logger.getInstance("#adviseSuspend").error(e) }
  val scope = CoroutineScope(SupervisorJob() + context + clientId.asContextElement() + logErrors)
  lifetime.onTermination { scope.cancel() }
  advise(lifetime) { value -> scope.launch(start = start) { handler(value) } }
}

/** Handles each value in a coroutine of its own, in the context given; the coroutines are cancelled when the lifetime ends. */
fun <T> ISource<T>.adviseSuspend(lifetime: Lifetime, context: CoroutineContext, handler: suspend (T) -> Unit) {
  val logErrors = CoroutineExceptionHandler { _, e -> Logger.getInstance("#adviseSuspend").error(e) }
  val scope = CoroutineScope(SupervisorJob() + context + logErrors)
  lifetime.onTermination { scope.cancel() }
  advise(lifetime) { value -> scope.launch { handler(value) } }
}
