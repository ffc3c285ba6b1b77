// Stand-in for the host platform's close-project actions.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeFrame

open class CloseProjectAction : AnAction("Close Project") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    if (ProjectManagerEx.getInstanceEx().closeAndDispose(project)) showWelcomeFrameIfNeeded()
  }

  protected open fun showWelcomeFrameIfNeeded() = WelcomeFrame.showIfNoProjectOpened()
}

/** Closes every open project that [canClose] allows. */
abstract class CloseProjectsActionBase : AnAction() {
  protected abstract fun canClose(project: Project, currentProject: Project): Boolean
  protected abstract fun shouldShow(e: AnActionEvent): Boolean

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && shouldShow(e)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val currentProject = e.project ?: return
    ProjectManager.getInstance().openProjects.filter { canClose(it, currentProject) }.forEach {
      ProjectManagerEx.getInstanceEx().saveAndForceCloseProject(it)
    }
    WelcomeFrame.showIfNoProjectOpened()
  }
}

class CloseAllProjectsAction : CloseProjectsActionBase() {
  override fun canClose(project: Project, currentProject: Project) = true
  override fun shouldShow(e: AnActionEvent) = true
}
