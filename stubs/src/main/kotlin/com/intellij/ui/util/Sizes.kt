// Stand-in for the host platform's size shortcuts of components.
package com.intellij.ui.util

import java.awt.Dimension
import javax.swing.JComponent

/** The preferred width; setting it keeps the preferred height. */
var JComponent.preferredWidth: Int
  get() = preferredSize.width
  set(value) {
    preferredSize = Dimension(value, preferredSize.height)
  }
