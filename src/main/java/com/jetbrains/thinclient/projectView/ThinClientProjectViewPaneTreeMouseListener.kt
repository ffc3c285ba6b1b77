/*
 * This handles double clicks in the pane's tree by navigating to the clicked node's source when
 * the node allows it.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.ide.dnd.aware.DnDAwareTree
import com.intellij.ide.util.treeView.CachedTreePresentationNode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.util.EditSourceOnDoubleClickHandler
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import java.awt.event.MouseEvent
import javax.swing.tree.TreePath

/**
 * The tree must not be null, because a null tree throws an exception here.
 */
class ThinClientProjectViewPaneTreeMouseListener(
  private val pane: ThinClientProjectViewPane,
  tree: DnDAwareTree?,
) : EditSourceOnDoubleClickHandler.TreeMouseListener(tree!!) {

  override fun processDoubleClick(e: MouseEvent, dataContext: DataContext, treePath: TreePath) {
    val node = treePath.lastPathComponent
    if (node is ThinClientProjectViewNode) {
      if (node.canNavigate()) {
        node.navigate(true)
      }
    }
    else if (node is CachedTreePresentationNode) {
      // A cached presentation node is navigated through a wrapper built with the pane's binding,
      // and other node kinds are ignored.
      ThinClientCachedNodeNavigatable(node, pane.binding).apply {
        if (canNavigate()) navigate(true)
      }
    }
  }
}
