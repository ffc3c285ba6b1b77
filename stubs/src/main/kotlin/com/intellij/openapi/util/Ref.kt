// Stand-in for the host platform's mutable holder of one value.
package com.intellij.openapi.util

class Ref<T>(private var value: T) {
  /** A ref that holds nothing yet. */
  @Suppress("UNCHECKED_CAST")
  constructor() : this(null as T)

  val isNull: Boolean get() = value == null

  fun get(): T = value

  fun set(value: T) {
    this.value = value
  }
}
