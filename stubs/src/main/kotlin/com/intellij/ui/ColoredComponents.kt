// Stand-in for the host platform's coloured text components: a component holds the fragments of text
// appended to it with their attributes, an icon (left or right) and insets; a list renderer clears it
// and customises it for each cell. Nothing is painted headless.
package com.intellij.ui

import java.awt.Component
import java.awt.Insets
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer

open class SimpleColoredComponent : JComponent() {
  private val fragments = mutableListOf<Pair<String, SimpleTextAttributes>>()

  var icon: Icon? = null
  var ipad: Insets = Insets(1, 2, 1, 2)
  var isIconOnTheRight: Boolean = false

  fun append(fragment: String, attributes: SimpleTextAttributes) {
    fragments.add(fragment to attributes)
  }

  fun clear() {
    fragments.clear()
    icon = null
  }

  /** The fragments appended, with their attributes. */
  fun getFragments(): List<Pair<String, SimpleTextAttributes>> = fragments.toList()

  /** The text of the fragments. */
  fun getCharSequence(): CharSequence = fragments.joinToString("") { it.first }

  override fun toString(): String = getCharSequence().toString()
}

abstract class ColoredListCellRenderer<T> : SimpleColoredComponent(), ListCellRenderer<T> {
  protected abstract fun customizeCellRenderer(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)

  override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, cellHasFocus: Boolean): Component {
    clear()
    font = list.font
    background = if (selected) list.selectionBackground else list.background
    foreground = if (selected) list.selectionForeground else list.foreground
    customizeCellRenderer(list, value, index, selected, cellHasFocus)
    return this
  }
}
