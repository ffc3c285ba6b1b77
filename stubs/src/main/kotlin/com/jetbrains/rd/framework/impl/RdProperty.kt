// Stand-in for the protocol library's property of a model shared by both sides: a value this side
// sets is a local change while its handlers run; a value of the other side arrives through receive.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

class RdProperty<T>(initial: T) : IProperty<T> {
  private val property = Property(initial)

  override val change: Signal<T> get() = property.change

  @Volatile
  var isLocalChange: Boolean = false
    private set

  override var value: T
    get() = property.value
    set(newValue) {
      isLocalChange = true
      try {
        property.value = newValue
      }
      finally {
        isLocalChange = false
      }
    }

  /** The other side set the value. */
  fun receive(newValue: T) {
    property.value = newValue
  }
}
