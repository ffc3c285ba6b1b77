// Stand-in for the host platform's persistent components: a component gives its state to be stored
// and takes back the state loaded, under the name and storage file its annotation gives.
package com.intellij.openapi.components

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
