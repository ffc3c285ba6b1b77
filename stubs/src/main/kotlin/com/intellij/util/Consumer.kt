// Stand-in for the host platform's consumer of values.
package com.intellij.util

fun interface Consumer<T> {
  fun consume(t: T)
}
