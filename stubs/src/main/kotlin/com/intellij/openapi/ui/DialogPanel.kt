// Stand-in for the host platform's panel of bound components: reset loads them, apply stores them, isModified compares.
package com.intellij.openapi.ui

import javax.swing.BoxLayout
import javax.swing.JPanel

class DialogPanel : JPanel() {
  /** A component's binding: how to load it, store it and tell a change. */
  class Binding(val reset: () -> Unit, val apply: () -> Unit, val isModified: () -> Boolean)

  private val bindings = mutableListOf<Binding>()

  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  fun bind(binding: Binding) {
    bindings.add(binding)
  }

  fun reset() = bindings.forEach { it.reset() }

  fun apply() = bindings.forEach { it.apply() }

  fun isModified(): Boolean = bindings.any { it.isModified() }

  /** The component that takes the focus when the panel's dialog opens. */
  var preferredFocus: javax.swing.JComponent? = null

  /** The panel asks for the width, whatever its content's. */
  fun withPreferredWidth(width: Int): DialogPanel = apply {
    preferredSize = java.awt.Dimension(width, preferredSize.height)
  }
}
