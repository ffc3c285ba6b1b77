// Stand-in for the host platform's computation that gives a value.
package com.intellij.openapi.util

fun interface Computable<T> {
  fun compute(): T
}
