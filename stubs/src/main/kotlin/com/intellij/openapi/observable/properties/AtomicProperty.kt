// Stand-in for the host platform's observable property: a value whose changes are told to listeners.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

class AtomicProperty<T>(initial: T) : ObservableMutableProperty<T> {
  private val value = AtomicReference(initial)
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun get(): T = value.get()

  override fun set(newValue: T) {
    value.set(newValue)
    listeners.forEach { it(newValue) }
  }

  override fun afterChange(listener: (T) -> Unit) {
    listeners.add(listener)
  }
}
