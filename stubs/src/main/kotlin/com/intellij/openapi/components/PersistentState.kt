// Stand-in for the host platform's persistent components: a component gives its state to be stored
// and takes back the state loaded, under the name and storage file its annotation gives; a simple
// component keeps a state object whose fields are its delegated properties; the path macros of
// stored paths.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

interface PersistentStateComponent<T : Any> {
  fun getState(): T?

  fun loadState(state: T)
}

@Target(AnnotationTarget.CLASS)
annotation class State(
  val name: String,
  val storages: Array<Storage> = [],
  val presentableName: kotlin.reflect.KClass<out NameGetter> = NameGetter::class,
) {
  /** Gives the name under which the settings are shown. */
  abstract class NameGetter {
    abstract fun get(): String
  }
}

annotation class Storage(val value: String = "")

/** A state object: its fields are properties delegated to [string]. */
abstract class BaseState {
  private val values = HashMap<String, Any?>()

  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = object : ReadWriteProperty<BaseState, String?> {
    override fun getValue(thisRef: BaseState, property: KProperty<*>): String? = values.getOrDefault(property.name, defaultValue) as String?
    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: String?) {
      values[property.name] = value
    }
  }
}

/** A component whose state is one state object, replaced when a state is loaded. */
abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
  @Volatile
  private var current: T = initialState

  val state: T @JvmName("state") get() = current

  override fun getState(): T = current

  override fun loadState(state: T) {
    current = state
  }
}

/** Expands the macros of stored paths: `$USER_HOME$` is the user's home folder. */
class PathMacroManager private constructor() {
  fun expandPath(path: String): String = path.replace("\$USER_HOME\$", System.getProperty("user.home"))

  companion object {
    private val instance = PathMacroManager()

    @JvmStatic
    fun getInstance(componentManager: ComponentManager): PathMacroManager = instance
  }
}
