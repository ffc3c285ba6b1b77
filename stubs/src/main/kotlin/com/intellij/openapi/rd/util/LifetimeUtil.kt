// Stand-in for the host platform's lifetimes of containers and coroutines bound to lifetimes.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

private val lifetimeKey = Key<Lifetime>("componentManager.lifetime")

/** The lifetime of the container: it ends when the container is disposed. */
fun ComponentManager.getLifetime(): Lifetime = synchronized(this) {
  getUserData(lifetimeKey) ?: createLifetime().also { putUserData(lifetimeKey, it) }
}

val Application.lifetime: Lifetime get() = getLifetime()

/** Runs the action on the UI thread; it is cancelled when the lifetime ends. */
fun Lifetime.launchOnUi(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  action: suspend CoroutineScope.() -> Unit,
): Job {
  val logErrors = CoroutineExceptionHandler { _, e -> Logger.getInstance("#launchOnUi").error(e) }
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT + context + logErrors)
  val nested = createNested()
  nested.onTermination { scope.cancel() }
  return scope.launch(start = start, block = action).also { job -> job.invokeOnCompletion { nested.terminate() } }
}
