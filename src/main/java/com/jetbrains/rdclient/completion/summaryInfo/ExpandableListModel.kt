package com.jetbrains.rdclient.completion.summaryInfo

import javax.swing.DefaultListModel

class ExpandableListModel(items: List<SummaryInfoViewItem>) : DefaultListModel<SummaryInfoViewItem>() {
  /**
   * Index of the single expanded item, or -1 when none is expanded.
   */
  private var expandedItem: Int = -1

  init {
    for (item in items)
      add(size, item)
    // The first item starts expanded; an empty list has no item to expand.
    if (size > 0)
      expandItem(0)
  }

  fun expandItem(index: Int) {
    if (index == -1)
      return
    if (expandedItem == index)
      return

    if (expandedItem != -1)
      get(expandedItem).setExpanded(false)
    val item = get(index)
    item.setExpanded(true)
    // Every row is reported changed because both the old and the new expanded item change height.
    fireContentsChanged(this, 0, size - 1)
    expandedItem = index
  }
}
