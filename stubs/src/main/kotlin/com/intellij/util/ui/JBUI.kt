// Stand-in for the host platform's scaled UI helpers: here the scale is one.
package com.intellij.util.ui

import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
  object Panels {
    @JvmStatic
    fun simplePanel(component: javax.swing.JComponent): com.intellij.util.ui.components.BorderLayoutPanel =
      com.intellij.util.ui.components.BorderLayoutPanel().addToCenter(component)
  }

  object Borders {
    @JvmStatic
    fun empty(offsets: Int): Border = empty(offsets, offsets, offsets, offsets)

    @JvmStatic
    fun empty(topAndBottom: Int, leftAndRight: Int): Border = empty(topAndBottom, leftAndRight, topAndBottom, leftAndRight)

    @JvmStatic
    fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createEmptyBorder(top, left, bottom, right)
  }
}

/** A flow layout that wraps its components onto more rows. */
class WrapLayout(align: Int) : FlowLayout(align) {
  companion object {
    const val LEFT = FlowLayout.LEFT
  }
}
