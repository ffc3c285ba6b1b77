/*
 * Keeps a client-side project view pane in step with a remote pane model and sends expand, select
 * and navigate requests back to it. On construction it replaces any pane with the same id. It then
 * subscribes to the model: item add/remove events keep a parent-to-children id map, update events
 * refresh the pane, and children-loaded events record finished parents and wake coroutines waiting
 * in waitUntilChildrenLoaded. Selection flows both ways, from the protocol property into the pane
 * and from the Swing tree back into the property. The tree reads structure through getChildren,
 * which returns null while a parent's children are still pending.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.ProjectViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.getApplication
import com.jetbrains.codeWithMe.model.RdProjectViewAsyncPane
import com.jetbrains.codeWithMe.model.RdProjectViewItem
import com.jetbrains.codeWithMe.model.RdProjectViewNavigateByPath
import com.jetbrains.codeWithMe.model.RdProjectViewNavigation
import com.jetbrains.codeWithMe.model.RdProjectViewSelectByFileId
import com.jetbrains.codeWithMe.model.RdProjectViewSelectByPath
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.thinclient.fs.ThinClientVirtualFile
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import com.jetbrains.thinclient.toolWindow.GenericTreeNode
import com.jetbrains.thinclient.toolWindow.GenericTreeViewHost
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import java.util.HashMap
import java.util.HashSet
import javax.swing.event.TreeSelectionEvent
import javax.swing.event.TreeSelectionListener

class ThinClientProjectViewPaneBinding(
  val lifetime: Lifetime,
  val project: Project,
  val model: RdProjectViewAsyncPane
) : GenericTreeViewHost {
  private val projectView = ProjectView.getInstance(project)
  internal val pane = ThinClientProjectViewPane(this)
  private val selectionListener = SelectionListener(model)
  /**
   * Maps a parent id (null for the root) to the ids of its known children; every access is inside
   * synchronized(childrenMapping).
   */
  private val childrenMapping = HashMap<Int?, HashSet<Int>>()
  /**
   * Nothing here removes an id once it is added, so only the first childrenLoaded event for a
   * given id counts as new.
   */
  private val nodesWithChildrenLoaded = HashSet<Int?>()

  /**
   * With replay = 1 and DROP_OLDEST, tryEmit cannot fail, so the assert below holds. A collector
   * that starts after an emission still receives the replayed value and checks the set at once.
   */
  private val childrenLoadedFlow = MutableSharedFlow<Unit>(
    replay = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST
  )

  /**
   * False while a selection requested by the protocol is being applied, and true again once the
   * selectIn promise is processed.
   */
  var isReady = true
    private set

  init {

    // Removes any pane already registered under this id before adding the new one, so the id is
    // not used twice.
    val oldPane = projectView.getProjectViewPaneById(pane.id)
    if (oldPane != null) {
      projectView.removeProjectPane(oldPane)
    }
    if (projectView is ProjectViewImpl) {
      projectView.addProjectPane(pane, true)
    }
    else {
      projectView.addProjectPane(pane)
    }

    model.items.adviseAddRemove(lifetime) { addRemove: AddRemove, id: Int, item: RdProjectViewItem ->
      synchronized(childrenMapping) {
        when (addRemove) {
          AddRemove.Add -> {
            if (logger.isTraceEnabled) logger.trace("Add node $id")
            // A removal below takes the id out but leaves the set, even if it becomes empty.
            // getChildren then returns an empty list for that parent instead of null.
            childrenMapping.getOrPut(item.parentId) { HashSet() }.add(id)
          }
          AddRemove.Remove -> {
            if (logger.isTraceEnabled) logger.trace("Remove node $id")
            childrenMapping[item.parentId]?.remove(id)
          }
        }
      }
    }

    // A null id rebuilds the pane from the root. Any other id refreshes only the part located by
    // ThinClientTreeVisitor.
    model.update.advise(lifetime) { id: Int? ->
      if (id == null) {
        if (logger.isDebugEnabled) logger.debug("Update from root")
        pane.updateFromRoot()
      }
      else {
        if (logger.isDebugEnabled) logger.debug("Refresh $id")
        pane.refresh(ThinClientTreeVisitor(model, id), false, true)
      }
    }

    model.childrenLoaded.advise(lifetime) { id: Int? ->
      val firstTime = synchronized(nodesWithChildrenLoaded) {
        nodesWithChildrenLoaded.add(id)
      }
      if (firstTime) {
        val added = childrenLoadedFlow.tryEmit(Unit)
        assert(added)
      }
    }

    // The cast exposes isLocalChange. Without that check, a selection set by SelectionListener
    // would come back here and call selectIn for the node the user just chose.
    val selection = model.selection as RdProperty<Int?>
    selection.advise(lifetime) { id: Int? ->
      if (selection.isLocalChange) return@advise
      if (logger.isTraceEnabled) logger.trace("Select node $id (protocol selection was changed)...")
      isReady = false
      pane.selectInTarget.selectIn(project, id, false).onProcessed {
        if (logger.isTraceEnabled) logger.trace("Select node $id completed")
        isReady = true
      }
    }

    getApplication().invokeLater {
      // viewNotNull attaches the listener to each non-null tree and removes it when that tree's
      // lifetime ends, so a replaced tree does not keep the listener.
      pane.treeProperty.viewNotNull(lifetime) { lt, tree ->
        tree.selectionModel.addTreeSelectionListener(selectionListener)

        lt.onTermination {
          tree.selectionModel.removeTreeSelectionListener(selectionListener)
        }
      }
    }
  }

  override fun getChildren(parentId: Int?): List<GenericTreeNode>? {
    val ids = synchronized(childrenMapping) {
      childrenMapping[parentId]?.toList()
    }
    if (ids == null) {
      // No known children: an empty list if loading has finished, null if it is still pending
      val childrenLoaded = synchronized(nodesWithChildrenLoaded) { nodesWithChildrenLoaded.contains(parentId) }
      if (childrenLoaded) {
        return emptyList()
      }
      return null
    }
    // Builds new node objects on every call and orders them by sortKey, not by insertion order.
    return ids.map { ThinClientProjectViewNode(this, it, parentId) }.sortedBy { it.sortKey }
  }

  override suspend fun waitUntilChildrenLoaded(parentId: Int?) {
    // first checks the predicate against the replayed value and again after each first-time load
    // of any parent. For example, a wait for id 5 keeps suspending when only id 3 finishes.
    childrenLoadedFlow.first { synchronized(nodesWithChildrenLoaded) { nodesWithChildrenLoaded.contains(parentId) } }
  }

  override fun expand(id: Int) {
    ThreadingAssertions.assertEventDispatchThread()
    if (lifetime.isAlive) {
      model.expand.start(id)
    }
  }

  fun expand(virtualFile: VirtualFile): Promise<Int?> {
    ThreadingAssertions.assertEventDispatchThread()
    // A terminated lifetime resolves at once with null and sends nothing.
    if (!lifetime.isAlive) return Promises.resolvedPromise(null)
    val promise = AsyncPromise<Int?>()
    // Files from the thin client file system are expanded by file id; any other file is expanded
    // by its path.
    if (virtualFile is ThinClientVirtualFile) {
      val expand = model.expandById.start(lifetime, virtualFile.fileId).result
      expand.change.adviseOnce(lifetime) { result -> promise.setResult(result.unwrap()) }
    }
    else {
      val expand = model.expandByPath.start(lifetime, virtualFile.path).result
      expand.change.adviseOnce(lifetime) { result -> promise.setResult(result.unwrap()) }
    }
    return promise
  }

  fun select(virtualFile: VirtualFile, requestFocus: Boolean) {
    val request = when (virtualFile) {
      is ThinClientVirtualFile -> RdProjectViewSelectByFileId(virtualFile.fileId, requestFocus)
      else -> RdProjectViewSelectByPath(virtualFile.path, requestFocus)
    }
    // Fired without checking the lifetime and without waiting for a result.
    model.select.fire(request)
  }

  override fun navigate(id: Int, requestFocus: Boolean) {
    navigate(listOf(id), requestFocus)
  }

  internal fun navigate(ids: List<Int>, requestFocus: Boolean, openInRightSplit: Boolean = false) {
    ThreadingAssertions.assertEventDispatchThread()
    if (ids.isEmpty()) return
    if (lifetime.isAlive) {
      model.navigate.start(RdProjectViewNavigation(ids, requestFocus, openInRightSplit))
        .result
        .adviseOnce(lifetime) {
          // Only faults are reported; a successful result is ignored.
          if (it is RdTaskResult.Fault) {
            logger.error(it.error)
          }
        }
    }
  }

  internal fun navigateByPath(path: String, requestFocus: Boolean) {
    ThreadingAssertions.assertEventDispatchThread()
    if (lifetime.isAlive) {
      model.navigateByPath.start(RdProjectViewNavigateByPath(path, requestFocus))
        .result
        .adviseOnce(lifetime) { result ->
          if (result is RdTaskResult.Fault) {
            logger.error(result.error)
          }
        }
    }
  }

  fun dump(): String {
    val result = StringBuilder()
    // Prints one line per loaded node, indented by depth. At depth 0 the prefix is empty, plus the
    // template's space, so the line reads " 7 src [SortKey=…]" and a child line gets two leading
    // spaces. Recursion stops at any parent whose children are still pending.
    dump(null, 0, result)
    return result.toString()
  }

  private fun dump(parentId: Int?, indent: Int, writer: Appendable) {
    val children = getChildren(parentId) ?: return
    val s = " ".repeat(indent)
    for (child in children) {
      val id = child.id
      val name = child.name
      // The cast holds because getChildren creates only ThinClientProjectViewNode instances.
      writer.append("$s $id $name [SortKey=${(child as ThinClientProjectViewNode).sortKey}]").append('\n')

      dump(child.id, indent + 1, writer)
    }
  }

  private class SelectionListener(private val model: RdProjectViewAsyncPane) : TreeSelectionListener {
    override fun valueChanged(e: TreeSelectionEvent?) {
      // A cleared selection, or a lead node of any other type, gives null, which clears the model
      // selection.
      val node = (e?.newLeadSelectionPath?.lastPathComponent as? ThinClientProjectViewNode)?.id
      model.selection.set(node)
    }
  }

  companion object {
    private val logger = Logger.getInstance(ThinClientProjectViewPaneBinding::class.java)
  }

}
