// Stand-in for the host platform's double-click handling of trees: a double click on a row hands
// the row's path and the tree's data context to the listener.
package com.intellij.util

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JTree
import javax.swing.tree.TreePath

object EditSourceOnDoubleClickHandler {
  abstract class TreeMouseListener(private val tree: JTree) : MouseAdapter() {
    fun installOn(tree: JTree) = tree.addMouseListener(this)

    override fun mouseClicked(e: MouseEvent) {
      if (e.clickCount != 2) return
      val path = tree.getPathForLocation(e.x, e.y) ?: return
      processDoubleClick(e, DataManager.getInstance().getDataContext(tree), path)
    }

    protected abstract fun processDoubleClick(e: MouseEvent, dataContext: DataContext, treePath: TreePath)
  }
}
