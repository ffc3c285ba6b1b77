package com.jetbrains.thinclient.find

import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.usages.UsageInfoAdapter
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

/**
 * Renders a row of the Find popup: the usage's line text, the found parts in bold, then its file and
 * line in grey.
 */
internal class ThinClientFindInProjectTableCellRenderer : SimpleColoredComponent(), TableCellRenderer {
  override fun getTableCellRendererComponent(table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
    // One renderer serves every row, so the previous row's text must be cleared first.
    clear()
    background = if (isSelected) table.selectionBackground else table.background
    val usage = value as? UsageInfoAdapter ?: return this
    for (chunk in usage.presentation.text) {
      // Only the bold bit counts; any other style or colour of the chunk is dropped.
      append(chunk.text, if (chunk.attributes.fontType and SimpleTextAttributes.STYLE_BOLD != 0) SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES else SimpleTextAttributes.REGULAR_ATTRIBUTES)
    }
    append("  ${usage.path.substringAfterLast('/')}:${usage.line + 1}", SimpleTextAttributes.GRAY_ATTRIBUTES)
    return this
  }
}
