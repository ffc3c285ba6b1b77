// Stand-in for the host platform's console view: a component that shows a process's output.
package com.intellij.execution.ui

import javax.swing.JComponent

interface ConsoleView {
  fun getComponent(): JComponent

  /** Adds the text to the output, shown as the content type says. */
  fun print(text: String, contentType: ConsoleViewContentType)
}

/** How a console shows a kind of output (normal, error, system...): by its text attributes. */
class ConsoleViewContentType(val name: String, val attributesKey: com.intellij.openapi.editor.colors.TextAttributesKey?) {
  init {
    registered.add(this)
  }

  override fun toString() = name

  companion object {
    private val registered = java.util.concurrent.CopyOnWriteArrayList<ConsoleViewContentType>()

    @JvmField
    val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT", null)

    /** The types made so far, in the order they were made. */
    @JvmStatic
    fun getRegisteredTypes(): List<ConsoleViewContentType> = registered
  }
}
