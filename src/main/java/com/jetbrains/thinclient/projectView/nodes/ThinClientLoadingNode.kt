/*
 * Placeholder tree node shown while content loads, rendering the shared loading text with a
 * refresh icon.
 */
package com.jetbrains.thinclient.projectView.nodes

import com.intellij.CommonBundle
import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

class ThinClientLoadingNode(project: Project) : AbstractTreeNode<Any>(project, Any()) {
  /**
   * Returns a new empty list on each call, so the placeholder has nothing beneath it.
   */
  override fun getChildren(): Collection<AbstractTreeNode<*>> {
    return ArrayList<AbstractTreeNode<*>>()
  }

  override fun update(presentation: PresentationData) {
    presentation.setPresentableText(CommonBundle.getLoadingTreeNodeText())
    presentation.setIcon(AllIcons.Actions.Refresh)
  }
}
