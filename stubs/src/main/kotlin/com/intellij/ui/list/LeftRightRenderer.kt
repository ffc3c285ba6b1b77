// Stand-in for the host platform's two-part list cell: one renderer's cell on the left, the
// other's on the right.
package com.intellij.ui.list

import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

class LeftRightRenderer<T>(private val left: ListCellRenderer<T>, private val right: ListCellRenderer<T>) : ListCellRenderer<T> {
  private val panel = JPanel(BorderLayout())

  override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    panel.removeAll()
    panel.add(left.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus), BorderLayout.CENTER)
    panel.add(right.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus), BorderLayout.EAST)
    return panel
  }
}
