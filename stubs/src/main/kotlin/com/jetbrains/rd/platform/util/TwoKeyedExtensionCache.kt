// Stand-in for the remote-development platform's lookup of an extension by one of the two classes
// its type arguments name (for a handler of versions and items: the version class or the item
// class). The most specific match wins; no match fails.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.extensions.ExtensionPointName
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.util.concurrent.ConcurrentHashMap

class TwoKeyedExtensionCache<T : Any>(private val ep: ExtensionPointName<T>) {
  private val byKey1 = ConcurrentHashMap<Class<*>, T>()
  private val byKey2 = ConcurrentHashMap<Class<*>, T>()

  fun getByKey1(clazz: Class<*>): T = byKey1.getOrPut(clazz) { find(clazz, 0) }

  fun getByKey2(clazz: Class<*>): T = byKey2.getOrPut(clazz) { find(clazz, 1) }

  private fun find(clazz: Class<*>, index: Int): T {
    val candidates = ep.extensionList.mapNotNull { extension -> keys(extension.javaClass)?.get(index)?.takeIf { it.isAssignableFrom(clazz) }?.let { it to extension } }
    val best = candidates.firstOrNull { (key, _) -> candidates.all { (other, _) -> other.isAssignableFrom(key) } } ?: candidates.firstOrNull()
    return best?.second ?: error("No extension of ${ep.name} for ${clazz.name}")
  }

  /** The two classes that the extension's class gives as type arguments of a two-argument supertype. */
  private fun keys(type: Class<*>): List<Class<*>>? = keys(type, emptyMap())

  private fun keys(type: Type, bindings: Map<TypeVariable<*>, Type>): List<Class<*>>? {
    val raw = when (type) {
      is Class<*> -> type
      is ParameterizedType -> type.rawType as Class<*>
      else -> return null
    }
    val resolved = if (type is ParameterizedType) {
      raw.typeParameters.zip(type.actualTypeArguments.map { resolve(it, bindings) }).toMap<TypeVariable<*>, Type>()
    }
    else emptyMap()
    if (type is ParameterizedType && raw.isInterface && raw.typeParameters.size == 2) {
      val classes = raw.typeParameters.map { resolved[it] as? Class<*> ?: (resolved[it] as? ParameterizedType)?.rawType as? Class<*> }
      if (classes.all { it != null }) return classes.filterNotNull()
    }
    for (parent in raw.genericInterfaces + listOfNotNull(raw.genericSuperclass)) {
      keys(parent, resolved)?.let { return it }
    }
    return null
  }

  private fun resolve(type: Type, bindings: Map<TypeVariable<*>, Type>): Type = if (type is TypeVariable<*>) bindings[type] ?: type else type
}
