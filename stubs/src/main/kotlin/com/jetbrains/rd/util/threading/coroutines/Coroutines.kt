// Stand-in for the protocol library's bridge between lifetimes and coroutine scopes.
package com.jetbrains.rd.util.threading.coroutines

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/** Runs the action in a scope that is cancelled when the lifetime ends. */
suspend fun <T> Lifetime.lifetimedCoroutineScope(action: suspend CoroutineScope.() -> T): T = coroutineScope {
  val job = coroutineContext.job
  val nested = createNested()
  var done = false
  nested.onTermination { if (!done) job.cancel() }
  try {
    action()
  }
  finally {
    done = true
    nested.terminate()
  }
}

@JvmName("lifetimedCoroutineScopeOf")
suspend fun <T> lifetimedCoroutineScope(lifetime: Lifetime, action: suspend CoroutineScope.() -> T): T =
  lifetime.lifetimedCoroutineScope(action)

/** Runs the action with a lifetime that ends when the action completes, fails or is cancelled. */
suspend fun <T> withLifetime(action: suspend CoroutineScope.(Lifetime) -> T): T = coroutineScope {
  val definition = Lifetime.Eternal.createNested()
  try {
    action(definition)
  }
  finally {
    definition.terminate()
  }
}

/** A dispatcher that runs coroutines through the scheduler. */
val IScheduler.asCoroutineDispatcher: CoroutineDispatcher
  get() = object : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = queue { block.run() }
    override fun toString() = "Dispatcher of ${this@asCoroutineDispatcher}"
  }

/** Runs the action in a coroutine that is cancelled when the lifetime ends. */
fun Lifetime.launch(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  action: suspend CoroutineScope.() -> Unit,
): Job {
  val logErrors = CoroutineExceptionHandler { _, e -> Logger.getInstance("#lifetime.launch").error(e) }
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + context + logErrors)
  val nested = createNested()
  nested.onTermination { scope.cancel() }
  return scope.launch(start = start, block = action).also { job -> job.invokeOnCompletion { nested.terminate() } }
}

/** Runs the action in a coroutine that is cancelled when the lifetime ends. */
fun Lifetime.launch(action: suspend CoroutineScope.() -> Unit): Job = launch(EmptyCoroutineContext, CoroutineStart.DEFAULT, action)

/** Computes the value in a coroutine that is cancelled when the lifetime ends. */
fun <T> Lifetime.async(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  action: suspend CoroutineScope.() -> T,
): Deferred<T> {
  val logErrors = CoroutineExceptionHandler { _, e -> Logger.getInstance("#lifetime.async").error(e) }
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + context + logErrors)
  val nested = createNested()
  nested.onTermination { scope.cancel() }
  return scope.async(start = start, block = action).also { deferred -> deferred.invokeOnCompletion { nested.terminate() } }
}

/** Suspends until the source gives a value that meets the condition, and answers it. */
suspend fun <T> com.jetbrains.rd.util.reactive.ISource<T>.nextValue(condition: (T) -> Boolean): T {
  val result = kotlinx.coroutines.CompletableDeferred<T>()
  val lifetime = Lifetime.Eternal.createNested()
  try {
    advise(lifetime) { if (!result.isCompleted && condition(it)) result.complete(it) }
    return result.await()
  }
  finally {
    lifetime.terminate()
  }
}

/**
 * Suspends until the map has an addition or removal that meets the condition, and answers it. In one
 * process no wire keeps the other side's messages in order: an entry already there is an addition that came first.
 */
suspend fun <K : Any, V : Any> com.jetbrains.rd.util.reactive.IViewableMap<K, V>.nextValue(
  condition: (com.jetbrains.rd.util.reactive.IViewableMap.Event<K, V>) -> Boolean,
): com.jetbrains.rd.util.reactive.IViewableMap.Event<K, V> {
  val result = kotlinx.coroutines.CompletableDeferred<com.jetbrains.rd.util.reactive.IViewableMap.Event<K, V>>()
  val lifetime = Lifetime.Eternal.createNested()
  try {
    change.advise(lifetime) { if (!result.isCompleted && condition(it)) result.complete(it) }
    (this as? Map<K, V>)?.entries?.toList()?.map { com.jetbrains.rd.util.reactive.IViewableMap.Event.Add(it.key, it.value) }
      ?.firstOrNull(condition)?.let { result.complete(it) }
    return result.await()
  }
  finally {
    lifetime.terminate()
  }
}

/** Calls the suspending handler with each value, in a coroutine of the context; the coroutines end with the lifetime. */
fun <T> com.jetbrains.rd.util.reactive.ISource<T>.adviseSuspend(lifetime: Lifetime, context: CoroutineContext, handler: suspend (T) -> Unit) {
  val logErrors = CoroutineExceptionHandler { _, e -> Logger.getInstance("#adviseSuspend").error(e) }
  advise(lifetime) { value -> lifetime.coroutineScope.launch(context + logErrors) { handler(value) } }
}
