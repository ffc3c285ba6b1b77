// Stand-in for the host platform's project view: the panes of a project, the one shown, and the
// listeners told when another is shown (ProjectViewListener on the project's bus).
package com.intellij.ide.projectView

import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.projectView.impl.ProjectViewImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

abstract class ProjectView {
  abstract fun addProjectPane(pane: AbstractProjectViewPane)
  abstract fun removeProjectPane(pane: AbstractProjectViewPane)
  abstract fun getProjectViewPaneById(id: String): AbstractProjectViewPane?

  /** Shows the pane of the id. */
  abstract fun changeView(viewId: String)
  abstract val currentProjectViewPane: AbstractProjectViewPane?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectView = project.service<ProjectViewImpl>()
  }
}
