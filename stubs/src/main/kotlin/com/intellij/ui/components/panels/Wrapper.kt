// Stand-in for the host platform's wrapper panel: one component in the centre of a border layout.
package com.intellij.ui.components.panels

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class Wrapper(content: JComponent? = null) : JPanel(BorderLayout()) {
  init {
    content?.let { add(it, BorderLayout.CENTER) }
  }
}
