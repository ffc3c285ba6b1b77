// Stand-in for the protocol platform's extension listeners: when a client's application session
// starts, each RootExtListener that the descriptor registers (extension point
// "com.intellij.rd.rootExtListener") gets its model on that session's protocol; when a project session
// starts, each SolutionExtListener ("com.intellij.rd.solutionExtListener") gets its model on the
// project's solution. A model is the class the listener names, created once per protocol or solution.
// On the backend's host, the host's own RootExtListeners ("com.intellij.rd.hostRootExtListener") get
// theirs when the session of a client that connected to the host starts.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.reflect.ParameterizedType
import kotlin.reflect.KClass

interface RootExtListener<T : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: T)
}

interface SolutionExtListener<T : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: T)
}

object ProtocolExtListeners {
  private val rootListeners = ExtensionPointName<RootExtListener<Any>>("com.intellij.rd.rootExtListener")
  private val solutionListeners = ExtensionPointName<SolutionExtListener<Any>>("com.intellij.rd.solutionExtListener")
  private val hostRootListeners = ExtensionPointName<RootExtListener<Any>>("com.intellij.rd.hostRootExtListener")

  fun rootCreated(lifetime: Lifetime, session: ClientAppSession, protocol: IProtocol) = rootCreated(rootListeners, lifetime, session, protocol)

  /** On the host, for the session of a client that connected to it. */
  fun hostRootCreated(lifetime: Lifetime, session: ClientAppSession, protocol: IProtocol) = rootCreated(hostRootListeners, lifetime, session, protocol)

  private fun rootCreated(listeners: ExtensionPointName<RootExtListener<Any>>, lifetime: Lifetime, session: ClientAppSession, protocol: IProtocol) {
    for (listener in listeners.extensionList) {
      val model = modelClass(listener, RootExtListener::class.java)
      notify(listener) { listener.extensionCreated(lifetime, session, protocol.getOrCreateExtension(model) { create(model) }) }
    }
  }

  fun solutionCreated(lifetime: Lifetime, session: ClientProjectSession, solution: Solution) {
    for (listener in solutionListeners.extensionList) {
      val model = modelClass(listener, SolutionExtListener::class.java)
      notify(listener) { listener.extensionCreated(lifetime, session, solution.getOrCreateExtension(model) { create(model) }) }
    }
  }

  private fun notify(listener: Any, action: () -> Unit) = try {
    action()
  }
  catch (e: Exception) {
    Logger.getInstance(ProtocolExtListeners::class.java).error("${listener.javaClass.name} failed", e)
  }

  private fun create(model: KClass<Any>): Any = model.java.getDeclaredConstructor().newInstance()

  /** The model class that the listener's class gives as the type argument of the listener interface. */
  @Suppress("UNCHECKED_CAST")
  private fun modelClass(listener: Any, listenerInterface: Class<*>): KClass<Any> {
    var type: Class<*>? = listener.javaClass
    while (type != null) {
      for (implemented in type.genericInterfaces) {
        if (implemented is ParameterizedType && implemented.rawType == listenerInterface) {
          return (implemented.actualTypeArguments[0] as Class<Any>).kotlin
        }
      }
      type = type.superclass
    }
    error("${listener.javaClass.name} names no model")
  }
}
