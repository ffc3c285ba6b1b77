// Stand-in for the host platform's tree traversals: a pre-order walk that knows the path to the
// node it returned last.
package com.intellij.util.containers

abstract class TreeTraversal {
  /** Walks the tree depth first, parents before children; nodes the filter refuses are not entered. */
  class TracingIt<T>(root: T, private val children: (T) -> List<T>, private val filter: (T) -> Boolean) : Iterator<T> {
    private val stack = ArrayDeque<Pair<T, List<T>>>()
    private var ancestors: List<T> = emptyList()

    init {
      if (filter(root)) stack.addLast(root to emptyList())
    }

    override fun hasNext(): Boolean = stack.isNotEmpty()

    override fun next(): T {
      val (node, nodeAncestors) = stack.removeLast()
      ancestors = nodeAncestors
      val childAncestors = listOf(node) + nodeAncestors
      children(node).filter(filter).asReversed().forEach { stack.addLast(it to childAncestors) }
      return node
    }

    /** The ancestors of the node returned last, its parent first. */
    fun backtrace(): List<T> = ancestors
  }
}
