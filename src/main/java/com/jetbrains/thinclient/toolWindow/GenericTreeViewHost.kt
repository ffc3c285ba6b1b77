package com.jetbrains.thinclient.toolWindow

/**
 * The side of a backend tree that its [GenericTreeNode]s ask: the children of a node as far as they
 * came, and what to do when a node is expanded or navigated to.
 */
interface GenericTreeViewHost {
  /**
   * The children of the node (null: the root); null while they are still loading.
   */
  fun getChildren(parentId: Int?): List<GenericTreeNode>?

  /**
   * Suspends until all the children of the node (null: the root) have come.
   */
  suspend fun waitUntilChildrenLoaded(parentId: Int?)

  /**
   * Asks the backend for the children of the node.
   */
  fun expand(id: Int)

  /**
   * Goes to what the node stands for.
   */
  fun navigate(id: Int, requestFocus: Boolean)
}
