package com.jetbrains.rd.ui.bindable.views.listControl.utils

import com.intellij.ui.awt.RelativeRectangle
import java.awt.Component
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree

/**
 * The bounds of the row selected in a tree, table or list; null for other components or when
 * nothing is selected.
 */
fun Component.tryGetSelectedItemBounds(): RelativeRectangle? {
  // A selected index of -1 means nothing is selected, which yields null.
  val bounds = when (this) {
    is JTree -> selectionPath?.let { getPathBounds(it) }
    is JTable -> selectedRow.takeIf { it >= 0 }?.let { row -> getCellRect(row, 0, true).also { it.width = width } }
    is JList<*> -> selectedIndex.takeIf { it >= 0 }?.let { getCellBounds(it, it) }
    else -> null
  } ?: return null
  // The bounds are in this component's coordinates.
  return RelativeRectangle(this, bounds)
}
