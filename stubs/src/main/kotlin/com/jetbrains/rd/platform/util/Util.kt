// Stand-in for the remote-development platform's small helpers.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.rd.util.getLifetime as containerLifetime
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.getLifetime
import java.util.Collections
import kotlin.reflect.KMutableProperty0
import java.util.IdentityHashMap

private val reentered = ThreadLocal.withInitial { Collections.newSetFromMap(IdentityHashMap<Any, Boolean>()) }

/** Runs the action unless this thread is already inside an action for the same key. */
fun noReenter(key: Any, action: () -> Unit) {
  val inside = reentered.get()
  if (!inside.add(key)) return
  try {
    action()
  }
  finally {
    inside.remove(key)
  }
}

/** Runs the action with the flag set, unless it is set already (the action is running). */
fun KMutableProperty0<Boolean>.noReenter(action: () -> Unit) {
  if (get()) return
  set(true)
  try {
    action()
  }
  finally {
    set(false)
  }
}

object TreeTraverse {
  /** The node and its ancestors up to the root, as the parent function gives them. */
  fun <T : Any> pathToRoot(node: T?, parent: (T?) -> T?): Sequence<T> = generateSequence(node) { parent(it) }
}

val DataContext.project: Project? get() = CommonDataKeys.PROJECT.getData(this)

/** A promise of the task's result: the value of a success, else the failure. */
fun <T> com.jetbrains.rd.framework.IRdTask<T>.toPromise(): org.jetbrains.concurrency.Promise<T> {
  val promise = org.jetbrains.concurrency.AsyncPromise<T>()
  result.advise(com.jetbrains.rd.util.lifetime.Lifetime.Eternal) { taskResult ->
    when (taskResult) {
      is com.jetbrains.rd.framework.RdTaskResult.Success -> promise.setResult(taskResult.value)
      is com.jetbrains.rd.framework.RdTaskResult.Cancelled -> promise.setError(java.util.concurrent.CancellationException("The call was cancelled"))
      is com.jetbrains.rd.framework.RdTaskResult.Fault -> promise.setError(taskResult.error)
    }
  }
  return promise
}

/** The application, with its exit and restart. */
val applicationEx: com.intellij.openapi.application.Application get() = com.intellij.openapi.application.ApplicationManager.getApplication()

/** A promise of the task's result made into another value; the task is given up when the lifetime ends first. */
fun <T, R> com.jetbrains.rd.framework.IRdTask<T>.toAsyncPromise(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, transform: (T) -> R): org.jetbrains.concurrency.AsyncPromise<R> {
  val promise = org.jetbrains.concurrency.AsyncPromise<R>()
  result.advise(lifetime) { taskResult ->
    when (taskResult) {
      is com.jetbrains.rd.framework.RdTaskResult.Success -> promise.setResult(transform(taskResult.value))
      is com.jetbrains.rd.framework.RdTaskResult.Cancelled -> promise.setError(java.util.concurrent.CancellationException("The call was cancelled"))
      is com.jetbrains.rd.framework.RdTaskResult.Fault -> promise.setError(taskResult.error)
    }
  }
  lifetime.onTermination { promise.setError(java.util.concurrent.CancellationException("The lifetime ended")) }
  return promise
}

/** The application, or null before it is created or once it is gone. */
val applicationOrNull: com.intellij.openapi.application.Application?
  get() = runCatching { com.intellij.openapi.application.ApplicationManager.getApplication() }.getOrNull()

/** The lifetime of the project (or other container): it ends when the container is disposed. */
val com.intellij.openapi.components.ComponentManager.lifetime: com.jetbrains.rd.util.lifetime.Lifetime
  @JvmName("lifetimeOf") get() = getLifetime()

object NetworkUtils {
  /** An HTTP client that follows redirects and gives up connecting after ten seconds. */
  fun createHttpClientWithGoodDefaults(): java.net.http.HttpClient = java.net.http.HttpClient.newBuilder()
    .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
    .connectTimeout(java.time.Duration.ofSeconds(10))
    .build()
}

/** Runs the action unless this thread is already inside an action for this key. */
@JvmName("noReenterOn")
fun Any.noReenter(action: () -> Unit) = noReenter(this, action)

/** A property kept in the user data of its holder under a key of the name given (else of the property's name). */
fun <T> userData(name: String? = null): kotlin.properties.ReadWriteProperty<com.intellij.openapi.util.UserDataHolder, T?> {
  val key = com.intellij.openapi.util.Key<T>(name ?: "userData")
  return object : kotlin.properties.ReadWriteProperty<com.intellij.openapi.util.UserDataHolder, T?> {
    override fun getValue(thisRef: com.intellij.openapi.util.UserDataHolder, property: kotlin.reflect.KProperty<*>): T? = thisRef.getUserData(key)
    override fun setValue(thisRef: com.intellij.openapi.util.UserDataHolder, property: kotlin.reflect.KProperty<*>, value: T?) = thisRef.putUserData(key, value)
  }
}

/** The lifetime of the container: it ends when the container is disposed. */
fun com.intellij.openapi.components.ComponentManager.getLifetime(): com.jetbrains.rd.util.lifetime.Lifetime = containerLifetime()

/** Subscribes the handler to the topic until the lifetime ends. */
fun <L : Any> com.intellij.util.messages.MessageBus.subscribe(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, topic: com.intellij.util.messages.Topic<L>, handler: L) {
  val connection = connect()
  connection.subscribe(topic, handler)
  lifetime.onTermination { connection.disconnect() }
}
