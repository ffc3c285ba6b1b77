// Stand-in for the host platform's service API: containers (application, project, client session)
// that create each service once, on first request.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope

/** Marks a light service: one that the container creates on request without a descriptor line. */
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

interface ComponentManager : UserDataHolder, Disposable {
  val messageBus: MessageBus
  val isDisposed: Boolean
  /** Null when no implementation is registered and the class is no light service. */
  fun <T : Any> getService(serviceClass: Class<T>): T?
  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T?
}

interface ComponentManagerEx : ComponentManager {
  /** The scope of the container's coroutines: cancelled when it is disposed. */
  val coroutineScope: CoroutineScope

  fun registerService(serviceInterface: Class<*>, implementation: Class<*>, pluginDescriptor: PluginDescriptor, override: Boolean)

  suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T = getService(serviceClass) ?: error("No service ${serviceClass.name} in $this")
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java) ?: error("No service ${T::class.java.name} in $this")

suspend inline fun <reified T : Any> serviceAsync(): T = ApplicationManager.getApplication().serviceAsync()

suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = service()

/** The service, or null when the container has none of that class. */
inline fun <reified T : Any> ComponentManager.serviceOrNull(): T? = getService(T::class.java)

/** The service if it was already created, without creating it. */
inline fun <reified T : Any> serviceIfCreated(): T? = ApplicationManager.getApplication().getServiceIfCreated(T::class.java)

/** The container's service if it was already created, without creating it. */
inline fun <reified T : Any> ComponentManager.serviceIfCreated(): T? = getServiceIfCreated(T::class.java)
