// Stand-in for the host platform's small list: a plain array list.
package com.intellij.util

class SmartList<E>() : ArrayList<E>() {
  constructor(vararg elements: E) : this() {
    addAll(elements)
  }
}
