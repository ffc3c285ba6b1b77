// Stand-in for the host platform's list editors: a titled list with add, edit and remove, whose
// items a subclass asks the user for; and type-to-jump search in a list (headless, no typing).
package com.intellij.ui

import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.JPanel

abstract class AddEditDeleteListPanel<T>(val title: String?, initialList: List<T>) : JPanel(BorderLayout()) {
  protected val myListModel: DefaultListModel<T> = DefaultListModel<T>().apply { initialList.forEach(::addElement) }
  protected val myList: JList<T> = JList(myListModel)

  /** Shown while the list is empty. */
  val emptyText: StatusText = StatusText()

  val listItems: List<Any?> get() = (0 until myListModel.size).map { myListModel.getElementAt(it) }

  init {
    add(myList, BorderLayout.CENTER)
  }

  protected abstract fun findItemToAdd(): T?

  protected abstract fun editSelectedItem(item: T?): T?

  /** The add button: appends the item the subclass asks for, unless the user cancels. */
  fun addItem() {
    findItemToAdd()?.let(myListModel::addElement)
  }
}

class ListSpeedSearch<T> private constructor(val list: JList<T>) {
  companion object {
    @JvmStatic
    fun <T> installOn(list: JList<T>): ListSpeedSearch<T> = ListSpeedSearch(list)
  }
}
