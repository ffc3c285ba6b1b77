// Stand-in for the host platform's service container: services come from the descriptor (by
// interface) or are light services; a constructor may ask for the container itself and a scope.
package com.intellij.serviceContainer

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBusImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap

abstract class ComponentManagerImpl(parent: ComponentManagerImpl?) : UserDataHolderBase(), ComponentManagerEx {
  override val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val implementations = ConcurrentHashMap<Class<*>, Class<*>>()
  private val instances = ConcurrentHashMap<Class<*>, Any>()

  override val messageBus: MessageBusImpl = MessageBusImpl(this, parent?.messageBus)

  @Volatile
  override var isDisposed: Boolean = false
    protected set

  fun registerService(serviceInterface: Class<*>, implementation: Class<*>) {
    implementations[serviceInterface] = implementation
  }

  override fun registerService(serviceInterface: Class<*>, implementation: Class<*>, pluginDescriptor: PluginDescriptor, override: Boolean) {
    if (!override && implementations.containsKey(serviceInterface)) error("Service $serviceInterface is already registered")
    instances.remove(serviceInterface)
    registerService(serviceInterface, implementation)
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = instances[serviceClass] as T?

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getService(serviceClass: Class<T>): T? {
    // A cached service is still returned after dispose; only creating a new one fails.
    getServiceIfCreated(serviceClass)?.let { return it }
    check(!isDisposed) { "$this is disposed" }
    val implementation = implementations[serviceClass]
                         ?: serviceClass.takeIf { it.isAnnotationPresent(Service::class.java) }
                         ?: return null
    synchronized(instances) {
      instances[serviceClass]?.let { return it as T }
      val created = instantiate(implementation)
      instances[serviceClass] = created
      if (created is Disposable) Disposer.register(this, created)
      return created as T
    }
  }

  /**
   * Creates the class, giving its constructor this container and a scope where it asks for them; of
   * its constructors, the one with the most parameters that this container can give.
   */
  fun instantiate(implementation: Class<*>): Any {
    implementation.declaredFields.firstOrNull { it.name == "INSTANCE" }?.let { return it.get(null) }
    val constructors = implementation.declaredConstructors.filterNot { it.isSynthetic }.sortedByDescending { it.parameterCount }
    val constructor = constructors.firstOrNull { it.parameterTypes.all { type -> type.isInstance(this) || type == CoroutineScope::class.java } } ?: constructors.first()
    constructor.isAccessible = true
    val args = constructor.parameterTypes.map { type ->
      when {
        type.isInstance(this) -> this
        type == CoroutineScope::class.java -> coroutineScope
        else -> error("Cannot give ${type.name} to ${implementation.name}")
      }
    }
    return constructor.newInstance(*args.toTypedArray())
  }

  /** The services created so far. */
  fun createdServices(): Collection<Any> = instances.values

  override fun dispose() {
    isDisposed = true
    coroutineScope.cancel()
    messageBus.dispose()
  }
}
