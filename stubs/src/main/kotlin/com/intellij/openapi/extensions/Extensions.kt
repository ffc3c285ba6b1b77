// Stand-in for the host platform's extension points: each point lists the extensions that the
// descriptor registered under its name, created once, in descriptor order.
package com.intellij.openapi.extensions

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T>
    get() = ExtensionsArea.getExtensions(name)

  val extensions: List<T>
    get() = extensionList

  /** The first extension that matches; an extension whose check throws is logged and skipped. */
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull { safely { predicate(it) } == true }

  /** The first non-null result; an extension whose computation throws is logged and skipped. */
  fun <R : Any> computeSafeIfAny(processor: (T) -> R?): R? = extensionList.firstNotNullOfOrNull { safely { processor(it) } }

  /** Runs the action on each extension; one that throws is logged and the others still run. */
  fun forEachExtensionSafe(action: (T) -> Unit) = extensionList.forEach { safely { action(it) } }

  private fun <R> safely(action: () -> R): R? = try {
    action()
  }
  catch (e: Exception) {
    Logger.getInstance(ExtensionPointName::class.java).error("Extension of $name failed", e)
    null
  }

  /** The extension whose key, as the mapper gives it, equals the key. */
  fun <K : Any> getByKey(key: K, requesterClass: Class<*>, keyMapper: (T) -> K?): T? = extensionList.firstOrNull { keyMapper(it) == key }

  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}

/** Runs the action on each extension, the extensions' work belonging to the scope; one that throws is logged. */
fun <T : Any> ExtensionPointName<T>.withEachExtensionSafe(scope: kotlinx.coroutines.CoroutineScope, action: (T) -> Unit) = forEachExtensionSafe(action)

/** Thrown by an extension's constructor when the extension does not apply in this process. */
class ExtensionNotApplicableException private constructor() : RuntimeException(null, null, false, false) {
  companion object {
    @JvmStatic
    fun create(): ExtensionNotApplicableException = ExtensionNotApplicableException()
  }
}

object ExtensionsArea {
  private class Registered(val key: String?, val create: () -> Any) {
    val instance: Any? by lazy {
      try {
        create()
      }
      catch (_: ExtensionNotApplicableException) {
        null
      }
    }
  }

  private val points = ConcurrentHashMap<String, MutableList<Registered>>()

  fun registerExtension(pointName: String, create: () -> Any) = registerExtension(pointName, null, create)

  /** Registers an extension under a key (a protocol, a language id...), as keyed extension points take them. */
  fun registerExtension(pointName: String, key: String?, create: () -> Any) {
    points.computeIfAbsent(pointName) { CopyOnWriteArrayList() }.add(Registered(key, create))
  }

  /** The extensions of a keyed point by their keys, in descriptor order. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getKeyedExtensions(pointName: String): Map<String, T> =
    points[pointName].orEmpty().filter { it.key != null && it.instance != null }.associate { it.key!! to it.instance as T }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getExtensions(pointName: String): List<T> = points[pointName].orEmpty().mapNotNull { it.instance as T? }

  fun clear() = points.clear()
}
