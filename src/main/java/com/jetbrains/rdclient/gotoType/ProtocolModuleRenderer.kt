/*
 * Renders a ProtocolNavigationItem as a list cell that shows its glyph text, with its glyph icon
 * after the text. The text is gray unless the row is selected.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.ui.JBColor
import com.intellij.util.ui.NamedColorUtil
import com.intellij.util.ui.UIUtil

import java.awt.Component

import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.SwingConstants

class ProtocolModuleRenderer : DefaultListCellRenderer() {
  override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    return getModuleRendererComponent(list, value, index, isSelected, cellHasFocus)
  }

  private fun getModuleRendererComponent(list: JList<*>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    // Any value that is not a ProtocolNavigationItem throws ClassCastException here.
    val item = value as ProtocolNavigationItem
    // The default renderer sets up this label and returns it, so the icon, text, border and colors
    // set below override what it chose.
    val c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
    val name = " " + item.searchItemData.glyphText
    icon = item.glyphIcon
    text = name
    // Replaces the border set by the default renderer with a 2 px gap on the right only.
    border = BorderFactory.createEmptyBorder(0, 0, 0, 2)
    horizontalTextPosition = SwingConstants.LEFT
    background = if (isSelected) UIUtil.getListSelectionBackground() else UIUtil.getListBackground()
    foreground = if (isSelected) NamedColorUtil.getListSelectionForeground(true) else JBColor.GRAY
    return c
  }
}
