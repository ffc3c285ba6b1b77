// Stand-in for the host platform's UI helpers: a text painter that collects the lines it is given.
package com.intellij.util.ui

object UIUtil {
  class TextPainter {
    val lines: MutableList<String> = mutableListOf()

    fun appendLine(text: String) = apply { lines.add(text) }
  }
}
