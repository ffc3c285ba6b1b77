// Stand-in for the host platform's observable editor state: named properties that can be read and
// set by name; a transferable property also reads its value from a string.
package com.intellij.openapi.editor.state

open class StateProperty<T>(val name: String, private val get: () -> T, private val set: (T) -> Unit) {
  fun getValue(state: ObservableStateBase): T = get()
  fun setValue(state: ObservableStateBase, value: T) = set(value)
  override fun toString() = "$name=${get()}"
}

class TransferableProperty<T>(name: String, get: () -> T, set: (T) -> Unit, private val decode: (String) -> T?) : StateProperty<T>(name, get, set) {
  fun decodeFromString(value: String): T? = decode(value)
}

abstract class ObservableStateBase {
  private val properties = mutableListOf<StateProperty<*>>()

  @Suppress("FunctionName")
  fun __getProperties(): List<StateProperty<*>> = properties

  protected fun <T> property(name: String, get: () -> T, set: (T) -> Unit): StateProperty<T> = StateProperty(name, get, set).also { properties.add(it) }

  protected fun booleanProperty(name: String, get: () -> Boolean, set: (Boolean) -> Unit) =
    TransferableProperty(name, get, set) { it.toBooleanStrictOrNull() }.also { properties.add(it) }

  protected fun intProperty(name: String, get: () -> Int, set: (Int) -> Unit) =
    TransferableProperty(name, get, set) { it.toIntOrNull() }.also { properties.add(it) }
}
