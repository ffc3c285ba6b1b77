// Stand-in for the host platform's panel with a border layout and chained adds.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JPanel

open class BorderLayoutPanel(hgap: Int = 0, vgap: Int = 0) : JPanel(BorderLayout(hgap, vgap)) {
  fun addToCenter(component: JComponent): BorderLayoutPanel = apply { add(component, BorderLayout.CENTER) }
  fun addToTop(component: JComponent): BorderLayoutPanel = apply { add(component, BorderLayout.NORTH) }
  fun addToBottom(component: JComponent): BorderLayoutPanel = apply { add(component, BorderLayout.SOUTH) }
  fun addToLeft(component: JComponent): BorderLayoutPanel = apply { add(component, BorderLayout.WEST) }
  fun addToRight(component: JComponent): BorderLayoutPanel = apply { add(component, BorderLayout.EAST) }
  fun withBackground(color: Color): BorderLayoutPanel = apply { background = color }
}
