// Stand-in for the host platform's factories of values.
package com.intellij.openapi.util

fun interface Factory<T> {
  fun create(): T
}
