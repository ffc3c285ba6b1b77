/*
 * Wraps a cached tree node as a Navigatable by reading its string "filePath" extra attribute and
 * passing it to the pane binding; nodes without that attribute cannot navigate.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.ide.util.treeView.CachedTreePresentationNode
import com.intellij.pom.Navigatable

class ThinClientCachedNodeNavigatable(private val node: CachedTreePresentationNode, private val binding: ThinClientProjectViewPaneBinding) : Navigatable {
  override fun navigate(requestFocus: Boolean) {
    val path = node.data.extraAttributes?.get("filePath") as String? ?: return
    binding.navigateByPath(path, requestFocus)
  }

  override fun canNavigate() = (node.data.extraAttributes?.get("filePath") as String?) != null

  override fun canNavigateToSource() = canNavigate()

}
