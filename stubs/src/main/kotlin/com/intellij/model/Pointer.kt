// Stand-in for the host platform's pointers: what survives a change of the model and gives its value again.
package com.intellij.model

fun interface Pointer<T> {
  fun dereference(): T?

  companion object {
    /** A pointer that holds the value itself. */
    @JvmStatic
    fun <T> hardPointer(value: T): Pointer<T> = Pointer { value }
  }
}
