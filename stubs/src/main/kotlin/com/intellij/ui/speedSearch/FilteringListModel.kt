// Stand-in for the host platform's filtering list model: the elements of another model that pass the
// filter, computed again on refilter and when the other model changes.
package com.intellij.ui.speedSearch

import javax.swing.AbstractListModel
import javax.swing.ListModel
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

class FilteringListModel<T>(private val original: ListModel<T>?) : AbstractListModel<T>() {
  private var filter: (T) -> Boolean = { true }
  private var shown: List<T> = emptyList()

  init {
    original?.addListDataListener(object : ListDataListener {
      override fun intervalAdded(e: ListDataEvent) = refilter()
      override fun intervalRemoved(e: ListDataEvent) = refilter()
      override fun contentsChanged(e: ListDataEvent) = refilter()
    })
    refilter()
  }

  fun setFilter(filter: (T) -> Boolean) {
    this.filter = filter
  }

  fun refilter() {
    val previousSize = shown.size
    shown = original?.let { model -> (0 until model.size).map { model.getElementAt(it) }.filter(filter) }.orEmpty()
    if (previousSize > 0) fireIntervalRemoved(this, 0, previousSize - 1)
    if (shown.isNotEmpty()) fireIntervalAdded(this, 0, shown.size - 1)
  }

  override fun getSize(): Int = shown.size

  override fun getElementAt(index: Int): T = shown[index]
}
