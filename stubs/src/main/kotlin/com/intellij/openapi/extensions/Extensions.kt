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

  /** The extensions as an array of the point's interface (as the descriptor declares it). */
  @Suppress("UNCHECKED_CAST")
  fun getExtensions(project: com.intellij.openapi.project.Project?): Array<T> {
    // The project is ignored: this stub always reads the application's point, where the host
    // platform reads the project's area.
    val list = extensionList
    val type = ExtensionsArea.pointInterface(name) ?: Any::class.java
    val array = java.lang.reflect.Array.newInstance(type, list.size) as Array<T>
    list.forEachIndexed { index, extension -> array[index] = extension }
    return array
  }

  /** The extension of the class; fails when there is none. */
  fun <V : T> findExtensionOrFail(instanceOf: Class<V>): V = extensionList.filterIsInstance(instanceOf).firstOrNull() ?: error("No extension of ${instanceOf.name} in $name")

  /** The point itself, to which extensions can be added at run time. */
  val point: ExtensionPoint<T> get() = ExtensionPoint(name)

  /** The extension whose key, as the mapper gives it, equals the key. */
  fun <K : Any> getByKey(key: K, requesterClass: Class<*>, keyMapper: (T) -> K?): T? = extensionList.firstOrNull { keyMapper(it) == key }

  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}

/** A point whose extensions are made per project (their constructor may take it). */
class ProjectExtensionPointName<T : Any>(private val name: String) {
  fun getExtensions(project: com.intellij.openapi.project.Project): List<T> = ExtensionsArea.getProjectExtensions(name, project)
}

/** An extension point, to which an extension is added until a disposable is disposed. */
class ExtensionPoint<T : Any>(private val name: String) {
  val extensionList: List<T> get() = ExtensionsArea.getExtensions(name)

  fun registerExtension(extension: T, parentDisposable: com.intellij.openapi.Disposable) = ExtensionsArea.registerExtension(name, extension, parentDisposable)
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
  private val interfaces = ConcurrentHashMap<String, String>()

  /** Notes the interface of a point that the descriptor declares. */
  fun declarePoint(pointName: String, interfaceName: String) {
    interfaces[pointName] = interfaceName
  }

  fun pointInterface(pointName: String): Class<*>? = interfaces[pointName]?.let { Class.forName(it) }

  private val beanPoints = ConcurrentHashMap<String, String>()

  /** The host's own points whose extensions are beans (the bean class by point). */
  private val hostBeanPoints = mapOf("com.intellij.structureViewBuilder" to "com.intellij.openapi.extensions.KeyedFactoryEPBean")

  /** Notes the bean class of a point that the descriptor declares. */
  fun declareBeanPoint(pointName: String, beanClassName: String) {
    beanPoints[pointName] = beanClassName
  }

  /** The class of the beans a point's extensions are; null for a point of plain extensions. */
  fun beanClass(pointName: String): Class<*>? = (beanPoints[pointName] ?: hostBeanPoints[pointName])?.let { Class.forName(it) }

  fun registerExtension(pointName: String, create: () -> Any) = registerExtension(pointName, null, create)

  /** Registers an extension under a key (a protocol, a language id...), as keyed extension points take them. */
  fun registerExtension(pointName: String, key: String?, create: () -> Any) {
    points.computeIfAbsent(pointName) { CopyOnWriteArrayList() }.add(Registered(key, create))
  }

  /** Adds the extension until the disposable is disposed. */
  fun registerExtension(pointName: String, extension: Any, parentDisposable: com.intellij.openapi.Disposable) {
    val registered = Registered(null) { extension }
    points.computeIfAbsent(pointName) { CopyOnWriteArrayList() }.add(registered)
    com.intellij.openapi.util.Disposer.register(parentDisposable) { points[pointName]?.remove(registered) }
  }

  /** The extensions of a keyed point by their keys, in descriptor order. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getKeyedExtensions(pointName: String): Map<String, T> =
    points[pointName].orEmpty().filter { it.key != null && it.instance != null }.associate { it.key!! to it.instance as T }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getExtensions(pointName: String): List<T> = points[pointName].orEmpty().mapNotNull { it.instance as T? }

  private val classes = ConcurrentHashMap<String, MutableList<String>>()
  private val projectInstancesKey = com.intellij.openapi.util.Key<ConcurrentHashMap<String, List<Any>>>("ExtensionsArea.projectInstances")

  /** Notes the class of an extension, for points whose extensions are made per project. */
  fun registerClass(pointName: String, className: String) {
    classes.computeIfAbsent(pointName) { CopyOnWriteArrayList() }.add(className)
  }

  /** The extensions of a point whose extensions are made per project (their constructor may take it), created once per project. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getProjectExtensions(pointName: String, project: com.intellij.openapi.project.Project): List<T> {
    val instances = synchronized(project) {
      project.getUserData(projectInstancesKey) ?: ConcurrentHashMap<String, List<Any>>().also { project.putUserData(projectInstancesKey, it) }
    }
    return instances.computeIfAbsent(pointName) {
      classes[pointName].orEmpty().map { (project as com.intellij.serviceContainer.ComponentManagerImpl).instantiate(Class.forName(it)) }
    } as List<T>
  }

  fun clear() {
    points.clear()
    interfaces.clear()
    beanPoints.clear()
    classes.clear()
  }
}
