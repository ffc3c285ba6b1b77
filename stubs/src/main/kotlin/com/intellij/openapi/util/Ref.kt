// Stand-in for the host platform's mutable holder of one value.
package com.intellij.openapi.util

class Ref<T>(private var value: T) {
  fun get(): T = value

  fun set(value: T) {
    this.value = value
  }
}
