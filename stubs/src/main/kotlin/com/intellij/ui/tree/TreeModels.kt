// Stand-in for the host platform's tree models: a model of nodes that tells its listeners what
// changed; an asynchronous model that gives a tree the children it loaded in the background (asking
// the model, or its asynchronous provider) and finds a node by a visitor; the visitor itself.
package com.intellij.ui.tree

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.InvokerSupplier
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.awt.EventQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

interface TreeVisitor {
  enum class Action { CONTINUE, INTERRUPT, SKIP_CHILDREN, SKIP_SIBLINGS }

  fun visit(path: TreePath): Action
}

abstract class BaseTreeModel<T> : Disposable {
  abstract val root: T
  abstract fun getChildren(parent: Any?): List<T>

  private val listeners = CopyOnWriteArrayList<TreeModelListener>()

  fun addTreeModelListener(listener: TreeModelListener) = listeners.add(listener)

  /** The subtree under the path (the whole tree for null) changed. */
  fun treeStructureChanged(path: TreePath?, indices: IntArray?, children: Array<Any>?) =
    listeners.forEach { it.treeStructureChanged(TreeModelEvent(this, path, indices, children)) }

  /** The node at the end of the path changed. */
  fun treeNodesChanged(path: TreePath?, indices: IntArray?, children: Array<Any>?) =
    listeners.forEach { it.treeNodesChanged(TreeModelEvent(this, path, indices, children)) }

  override fun dispose() = listeners.clear()
}

/** The children of the nodes that the tree asks for, loaded on the model's invoker or by its provider. */
class AsyncTreeModel(private val model: BaseTreeModel<*>, parent: Disposable) : TreeModel, Disposable {
  interface AsyncChildrenProvider<T> {
    fun getChildrenAsync(parent: Any?): Promise<out List<T>>
  }

  private val loaded = ConcurrentHashMap<Any, List<Any?>>()
  private val loading = ConcurrentHashMap<Any, Promise<List<Any?>>>()
  private val listeners = CopyOnWriteArrayList<TreeModelListener>()

  init {
    Disposer.register(parent, this)
    Disposer.register(this, model)
    model.addTreeModelListener(object : TreeModelListener {
      override fun treeStructureChanged(e: TreeModelEvent) {
        val node = e.treePath?.lastPathComponent
        if (node == null) loaded.clear() else loaded.remove(node)
        onEdt { listeners.forEach { it.treeStructureChanged(TreeModelEvent(this@AsyncTreeModel, e.treePath)) } }
      }

      override fun treeNodesChanged(e: TreeModelEvent) = onEdt { listeners.forEach { it.treeNodesChanged(TreeModelEvent(this@AsyncTreeModel, e.treePath)) } }
      // Insertions and removals are ignored in this stub; the platform's model updates its loaded
      // children on them.
      override fun treeNodesInserted(e: TreeModelEvent) {}
      override fun treeNodesRemoved(e: TreeModelEvent) {}
    })
  }

  /** The children of the node: those loaded, else none while they load. */
  private fun children(node: Any): List<Any?> = loaded[node] ?: run {
    childrenAsync(node)
    emptyList()
  }

  @Suppress("UNCHECKED_CAST")
  private fun childrenAsync(node: Any): Promise<List<Any?>> {
    loaded[node]?.let { return org.jetbrains.concurrency.Promises.resolvedPromise(it) }
    return loading.computeIfAbsent(node) {
      val promise = AsyncPromise<List<Any?>>()
      if (model is AsyncChildrenProvider<*>) model.getChildrenAsync(node).onSuccess { promise.setResult(it as List<Any?>) }
      else (model as InvokerSupplier).invoker.invoke { promise.setResult(model.getChildren(node)) }
      promise.onSuccess { children ->
        loaded[node] = children
        loading.remove(node)
        onEdt { listeners.forEach { it.treeStructureChanged(TreeModelEvent(this, pathTo(node))) } }
      }
    }
  }

  private fun pathTo(node: Any): TreePath? {
    if (node == model.root) return TreePath(node)
    val parent = loaded.entries.firstOrNull { node in it.value }?.key ?: return null
    return pathTo(parent)?.pathByAddingChild(node)
  }

  /**
   * Finds the path of the node the visitor stops at, loading the children on its way when allowed
   * (else only among those loaded); null when there is none.
   */
  fun accept(visitor: TreeVisitor, allowLoading: Boolean): Promise<TreePath?> {
    val result = AsyncPromise<TreePath?>()
    visit(listOf(TreePath(model.root)), visitor, allowLoading) { result.setResult(it) }
    return result
  }

  /** Visits the paths in turn, and their children where the visitor goes on; then calls done with the path found (or null). */
  private fun visit(paths: List<TreePath>, visitor: TreeVisitor, allowLoading: Boolean, done: (TreePath?) -> Unit) {
    val path = paths.firstOrNull() ?: return done(null)
    val next = { visit(paths.drop(1), visitor, allowLoading, done) }
    when (visitor.visit(path)) {
      TreeVisitor.Action.INTERRUPT -> done(path)
      TreeVisitor.Action.SKIP_SIBLINGS -> done(null)
      TreeVisitor.Action.SKIP_CHILDREN -> next()
      TreeVisitor.Action.CONTINUE -> {
        val node = path.lastPathComponent
        if (!allowLoading && !loaded.containsKey(node)) return next()
        childrenAsync(node).onSuccess { children ->
          visit(children.filterNotNull().map { path.pathByAddingChild(it) }, visitor, allowLoading) { found ->
            if (found != null) done(found) else next()
          }
        }
      }
    }
  }

  override fun getRoot(): Any? = model.root
  override fun getChild(parent: Any, index: Int): Any? = children(parent)[index]
  override fun getChildCount(parent: Any): Int = children(parent).size
  override fun isLeaf(node: Any): Boolean = loaded[node]?.isEmpty() == true
  override fun getIndexOfChild(parent: Any?, child: Any?): Int = parent?.let { children(it).indexOf(child) } ?: -1
  override fun valueForPathChanged(path: TreePath?, newValue: Any?) {}
  override fun addTreeModelListener(listener: TreeModelListener) {
    listeners.add(listener)
  }

  override fun removeTreeModelListener(listener: TreeModelListener) {
    listeners.remove(listener)
  }

  override fun dispose() = listeners.clear()

  private fun onEdt(action: () -> Unit) = if (EventQueue.isDispatchThread()) action() else EventQueue.invokeLater(action)
}
