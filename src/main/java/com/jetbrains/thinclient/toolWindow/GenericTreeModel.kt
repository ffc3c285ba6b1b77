/*
 * Supplies children to an async Swing tree of AbstractTreeNode instances rooted at a
 * GenericTreeNode. Child lists and change events are all handled on one background invoker that
 * holds a read action. getChildrenAsync first suspends on the IO dispatcher until a
 * GenericTreeNode's children are loaded, then returns to that invoker to build the list.
 * invalidate and refresh post their change events through the same invoker, and dispose cancels
 * pending loads.
 */
package com.jetbrains.thinclient.toolWindow

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.BaseTreeModel
import com.intellij.util.SmartList
import com.intellij.util.concurrency.Invoker
import com.intellij.util.concurrency.InvokerSupplier
import javax.swing.tree.TreePath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * Default tree model
 */
open class GenericTreeModel(val project: Project, override val root: GenericTreeNode) : BaseTreeModel<AbstractTreeNode<*>>(),
                                                                                       AsyncTreeModel.AsyncChildrenProvider<AbstractTreeNode<*>>,
                                                                                       InvokerSupplier {
  override val invoker: Invoker = Invoker.forBackgroundThreadWithReadAction(this)

  /**
   * Cancelled in dispose, which stops loads still waiting in getChildrenAsync.
   */
  private val coroutineScope: CoroutineScope = GlobalScope.childScope("GenericTreeModel")

  override fun getChildren(parent: Any?): List<AbstractTreeNode<*>> {
    // Callers must already be on the invoker thread; the async path reaches it through
    // invoker.invoke.
    assert(invoker.isValidThread)
    if (project.isDisposed)
      return ArrayList()
    val parentNode = parent as? AbstractTreeNode<*> ?: return ArrayList()
    val children = parentNode.children
    if (children.isEmpty())
      return ArrayList()
    val result: MutableList<AbstractTreeNode<*>> = SmartList()
    for (child in children) {
      if (child != null) {
        // Null children are skipped. Each kept child gets its parent set and its presentation
        // updated before it is returned.
        child.setParent(parentNode)
        child.update()
        result.add(child)
      }
    }
    return result
  }

  override fun getChildrenAsync(parent: Any?): Promise<out List<AbstractTreeNode<*>>> {
    val result = AsyncPromise<List<AbstractTreeNode<*>>>().apply {
       // The wait runs on the IO dispatcher, so the invoker thread is not held while loading.
       coroutineScope.launch(Dispatchers.IO) {
        when(parent) {
          is GenericTreeNode -> parent.waitUntilChildrenLoaded()
        }
        invoker.invoke { setResult(getChildren(parent)) }
      }
    }
    return result
  }

  fun runOrInvokeLater(action: () -> Unit) {
    invoker.invoke {
      action()
    }
  }

  fun invalidate() {
    invoker.invoke {
      treeStructureChanged(null, null, null)
    }
  }

  fun refresh(paths: List<TreePath>, structure: Boolean ) {
    invoker.invoke {
      for (path in paths) {
        val node = path.lastPathComponent as? AbstractTreeNode<*>
        if (node == null)
          continue
        val updated = node.update()
        // With structure false, a node whose update returns false sends no event. With structure
        // true, every node path gets treeStructureChanged.
        if (!updated && !structure)
          continue
        if (structure) {
          this.treeStructureChanged(path, null, null)
        }
        else {
          this.treeNodesChanged(path, null, null)
        }
      }
    }
  }

  override fun dispose() {
    coroutineScope.cancel()
    super.dispose()
  }
}
