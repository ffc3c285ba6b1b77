/*
 * Project view tree that turns off dragging and colors each node by its scope, but only when file
 * colors are enabled for the project view.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.ide.projectView.impl.ProjectViewTree
import com.intellij.openapi.project.Project
import com.intellij.ui.FileColorManager
import com.intellij.ui.tree.AsyncTreeModel
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode

import java.awt.Color

class ThinClientProjectViewTree(
  val project: Project,
  model: AsyncTreeModel
) : ProjectViewTree(model) {
  init {
    setDragEnabled(false)
  }

  override fun getFileColorFor(value: Any?): Color? {
    val manager = FileColorManager.getInstance(project)
    if (!manager.isEnabledForProjectView) return null
    return when (value) {
      is ThinClientProjectViewNode -> {
        // A node without a descriptor, or a descriptor without a scope, gets no color.
        val scope = value.descriptor?.scope ?: return null
        ProjectScopeUtils.getScopeColor(project, manager, scope)
      }
      else -> null
    }
  }
}
