// Stand-in for the protocol platform's listeners of nested models: a model that lives inside another
// model of the protocol (the requests inside the documents' operations...). When a client's
// application session starts, each AppExtListener that the descriptor registers (extension point
// "com.intellij.rd.appExtListener") gets the parent model of that session's protocol and its child.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.reflect.ParameterizedType
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.reflect.KClass

interface AppExtListener<TParent : Any, TModel : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: TParent, model: TModel)
}

/** The child models of models, created once per parent object and class. */
object ModelExtensions {
  private val children = Collections.synchronizedMap(IdentityHashMap<Any, MutableMap<KClass<*>, Any>>())

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreate(parent: Any, clazz: KClass<T>, create: () -> T): T = synchronized(children) {
    children.getOrPut(parent) { HashMap() }.getOrPut(clazz, create) as T
  }
}

object AppExtListeners {
  private val listeners = ExtensionPointName<AppExtListener<Any, Any>>("com.intellij.rd.appExtListener")

  fun sessionStarted(lifetime: Lifetime, session: ClientAppSession, protocol: IProtocol) {
    for (listener in listeners.extensionList) {
      try {
        val (parentClass, modelClass) = modelClasses(listener)
        val parent = protocol.getOrCreateExtension(parentClass) { create(parentClass) }
        listener.extensionCreated(lifetime, session, parent, ModelExtensions.getOrCreate(parent, modelClass) { create(modelClass) })
      }
      catch (e: Exception) {
        Logger.getInstance(AppExtListeners::class.java).error("${listener.javaClass.name} failed", e)
      }
    }
  }

  private fun create(model: KClass<Any>): Any = model.java.getDeclaredConstructor().newInstance()

  @Suppress("UNCHECKED_CAST")
  private fun modelClasses(listener: Any): Pair<KClass<Any>, KClass<Any>> {
    var type: Class<*>? = listener.javaClass
    while (type != null) {
      for (implemented in type.genericInterfaces) {
        if (implemented is ParameterizedType && implemented.rawType == AppExtListener::class.java) {
          val (parent, model) = implemented.actualTypeArguments.map { (it as Class<Any>).kotlin }
          return parent to model
        }
      }
      type = type.superclass
    }
    error("${listener.javaClass.name} names no model")
  }
}
