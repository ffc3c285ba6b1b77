// Stand-in for the host platform's processors: each value in turn, until one answers false.
package com.intellij.util

fun interface Processor<T> {
  fun process(t: T): Boolean
}
