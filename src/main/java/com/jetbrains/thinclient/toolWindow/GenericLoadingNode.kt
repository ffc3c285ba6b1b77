/*
 * Placeholder leaf shown while real children are still pending: it never has children and renders
 * the platform's loading text with a refresh icon.
 */
package com.jetbrains.thinclient.toolWindow

import com.intellij.CommonBundle
import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

/**
 * Loading node
 */
internal class GenericLoadingNode(project: Project) :
  AbstractTreeNode<Any?>(project, Any()) {
  /**
   * A new empty list on each call keeps it a leaf.
   */
  override fun getChildren(): Collection<AbstractTreeNode<*>> {
    return ArrayList<AbstractTreeNode<*>>()
  }

  override fun update(presentation: PresentationData) {
    presentation.presentableText = CommonBundle.getLoadingTreeNodeText()
    presentation.setIcon(AllIcons.Actions.Refresh)
  }
}
