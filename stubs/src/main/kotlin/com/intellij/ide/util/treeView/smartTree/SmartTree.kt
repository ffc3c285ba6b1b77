// Stand-in for the host platform's structure view tree models: filters, groupers, sorters and node
// providers of a tree model.
package com.intellij.ide.util.treeView.smartTree

interface Filter

interface Grouper

interface Sorter {
  companion object {
    /** Sorts the elements by their presentable text. */
    @JvmField
    val ALPHA_SORTER: Sorter = object : Sorter {
      override fun toString() = "ALPHA_SORTER"
    }
  }
}

interface NodeProvider<T : TreeElement>

interface ProvidingTreeModel {
  fun getNodeProviders(): Collection<NodeProvider<*>>
  fun isEnabled(provider: NodeProvider<*>): Boolean
}
