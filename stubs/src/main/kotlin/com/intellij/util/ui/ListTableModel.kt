// Stand-in for the host platform's table models whose rows are items and whose columns tell an
// aspect of each item.
package com.intellij.util.ui

import javax.swing.table.AbstractTableModel

abstract class ColumnInfo<Item, Aspect>(val name: String) {
  abstract fun valueOf(item: Item): Aspect?
}

open class ListTableModel<Item>(private val columns: Array<ColumnInfo<Item, *>>, items: List<Item>) : AbstractTableModel() {
  val items: List<Item> = items.toList()

  override fun getRowCount(): Int = items.size
  override fun getColumnCount(): Int = columns.size
  override fun getColumnName(column: Int): String = columns[column].name
  override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? = columns[columnIndex].valueOf(items[rowIndex])
}
