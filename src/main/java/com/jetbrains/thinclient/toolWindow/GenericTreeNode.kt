/*
 * Base node whose children come from a GenericTreeViewHost, keyed by the node id. A null id marks
 * the root, whose value key is -1. The first call to getChildren or waitUntilChildrenLoaded on a
 * node that has children asks the host, via the UI thread, to expand that id once. Until the host
 * returns a list, getChildren shows a single GenericLoadingNode. Navigation and double-click
 * behaviour depend on whether the id is null.
 */
package com.jetbrains.thinclient.toolWindow

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application

/**
 * Generic tree node
 */
abstract class GenericTreeNode(
  project: Project,
  val host: GenericTreeViewHost,
  val id: Int?
) :
  AbstractTreeNode<Int?>(project, id ?: ROOT_ID) {
  private var expanded = false

  override fun getChildren(): MutableCollection<out AbstractTreeNode<*>> {
    if (!hasChildren())
      return ArrayList()
    expandIfNeeded()
    // A null result means the host has not loaded this level yet.
    val loaded = host.getChildren(id) ?: mutableListOf(GenericLoadingNode(myProject))
    for (child in loaded)
      child.parent = this
    return loaded.toMutableList()
  }

  suspend fun waitUntilChildrenLoaded() {
    if (!hasChildren()) return
    expandIfNeeded()
    host.waitUntilChildrenLoaded(id)
  }

  private fun expandIfNeeded() {
    if (expanded) return
    expanded = true
    id?.let {
      application.invokeLater {
        host.expand(it)
      }
    }
  }

  protected abstract fun hasChildren(): Boolean

  override fun isAlwaysLeaf() = !hasChildren()

  override fun isAlwaysShowPlus() = hasChildren()

  override fun isAlwaysExpand() = id == null

  override fun getVirtualFile(): VirtualFile? = null

  override fun canNavigate() = id != null

  override fun canNavigateToSource() = canNavigate()

  override fun expandOnDoubleClick() = !canNavigate()

  override fun navigate(requestFocus: Boolean) {
    id?.let { host.navigate(it, requestFocus) }
  }

  override fun toString(): String {
    return "$id: $name"
  }


  companion object {
    private const val ROOT_ID = -1
  }
}
