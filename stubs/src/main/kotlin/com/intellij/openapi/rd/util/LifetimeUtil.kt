// Stand-in for the host platform's lifetimes of containers and coroutines bound to lifetimes.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.EventQueue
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

val ComponentManager.lifetime: Lifetime @JvmName("lifetime") get() = getLifetime()

/** Runs the action on a background thread; it is cancelled when the lifetime ends. */
fun Lifetime.launchBackground(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  action: suspend CoroutineScope.() -> Unit,
): Job {
  val logErrors = CoroutineExceptionHandler { _, e -> Logger.getInstance("#launchBackground").error(e) }
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + context + logErrors)
  val nested = createNested()
  nested.onTermination { scope.cancel() }
  return scope.launch(start = start, block = action).also { job -> job.invokeOnCompletion { nested.terminate() } }
}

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

/** Like launchOnUi; on the UI thread already, the action starts at once instead of later. */
/** Runs the action on the UI thread under any modality; it is cancelled when the lifetime ends. */
fun Lifetime.launchOnUiAnyModality(action: suspend CoroutineScope.() -> Unit): Job =
  launchOnUi(com.intellij.openapi.application.ModalityState.any().asContextElement(), action = action)

fun Lifetime.launchOnUiAllowInlining(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  action: suspend CoroutineScope.() -> Unit,
): Job = launchOnUi(context, if (EventQueue.isDispatchThread()) CoroutineStart.UNDISPATCHED else start, action)

/** Handles each value in a coroutine of its own on the UI thread, under the sender's client id; ends with the lifetime. */
fun <T> com.jetbrains.rd.util.reactive.ISource<T>.adviseSuspendPreserveClientId(lifetime: Lifetime, handler: suspend CoroutineScope.(T) -> Unit) {
  advise(lifetime) { value -> lifetime.launchOnUi { handler(value) } }
}

/** A property kept in the user data of its holder; null until set. */
fun <T> userData(): kotlin.properties.ReadWriteProperty<com.intellij.openapi.util.UserDataHolder, T?> {
  val key = Key<T>("userData")
  return object : kotlin.properties.ReadWriteProperty<com.intellij.openapi.util.UserDataHolder, T?> {
    override fun getValue(thisRef: com.intellij.openapi.util.UserDataHolder, property: kotlin.reflect.KProperty<*>): T? = thisRef.getUserData(key)
    override fun setValue(thisRef: com.intellij.openapi.util.UserDataHolder, property: kotlin.reflect.KProperty<*>, value: T?) = thisRef.putUserData(key, value)
  }
}

/** A property kept in the user data of its holder, created on first read. */
fun <T : Any> userData(create: () -> T): kotlin.properties.ReadOnlyProperty<com.intellij.openapi.util.UserDataHolder, T> {
  val key = Key<T>("userData")
  return kotlin.properties.ReadOnlyProperty { holder, _ ->
    synchronized(holder) { holder.getUserData(key) ?: create().also { holder.putUserData(key, it) } }
  }
}
