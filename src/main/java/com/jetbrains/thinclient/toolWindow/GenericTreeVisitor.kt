/*
 * Guides a tree walk to the node with the given id. The constructor collects that id and every
 * ancestor from parentFunc, and visit descends only into the root and those ancestors, stopping at
 * the target.
 */
package com.jetbrains.thinclient.toolWindow

import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.tree.TreeVisitor
import java.util.HashSet
import javax.swing.tree.TreePath

open class GenericTreeVisitor(val id: Int, parentFunc: (Int) -> Int?) : TreeVisitor {
  private val pathIds: MutableSet<Int> = HashSet()

  init {
    buildPath(id, parentFunc)
  }

  /**
   * For id 5, where parentFunc maps 5 to 3 and 3 to null, pathIds becomes {5, 3}.
   */
  private fun buildPath(id: Int?, parentFunc: (Int) -> Int?) {
    if (id != null) {
      pathIds.add(id)
      buildPath(parentFunc(id), parentFunc)
    }
  }

  override fun visit(path: TreePath): TreeVisitor.Action {
    val currentNode = path.lastPathComponent as? GenericTreeNode ?: return TreeVisitor.Action.SKIP_CHILDREN
    return if (currentNode.id == null) {
      TreeVisitor.Action.CONTINUE
    } else if (currentNode.id == id) {
      LOG.debug { "Found path for id=$id: $path" }
      TreeVisitor.Action.INTERRUPT
    }
    else if (pathIds.contains(currentNode.id))
      TreeVisitor.Action.CONTINUE
    else
      TreeVisitor.Action.SKIP_CHILDREN
  }
}
