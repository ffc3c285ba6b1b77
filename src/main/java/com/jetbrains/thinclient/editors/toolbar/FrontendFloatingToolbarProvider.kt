/*
 * A floating editor toolbar whose visibility follows FrontendExternalSystemNotificationAwareHost
 * and never auto-hides. register records each component with its project and applies the current
 * flag at once. Later, the host calls update(project) to show or hide every recorded component of
 * that project.
 */
package com.jetbrains.thinclient.editors.toolbar

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.toolbar.floating.AbstractFloatingToolbarProvider
import com.intellij.openapi.editor.toolbar.floating.FloatingToolbarComponent
import com.intellij.openapi.project.Project
import com.intellij.util.containers.DisposableWrapperList
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class FrontendFloatingToolbarProvider : AbstractFloatingToolbarProvider(ACTION_GROUP) {

  /**
   * An entry is dropped when the parentDisposable passed to register is disposed, so update
   * reaches only live components.
   */
  private val components = DisposableWrapperList<Pair<Project, FloatingToolbarComponent>>()

  override var autoHideable: Boolean = false
    private set

  override fun register(dataContext: DataContext, component: FloatingToolbarComponent, parentDisposable: Disposable) {
    // A component whose data context has no project is not recorded, so this provider never shows
    // or hides it.
    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return
    components.add(project to component, parentDisposable)
    update(project, component)
  }

  private fun update(project: Project, component: FloatingToolbarComponent) {
    if (FrontendExternalSystemNotificationAwareHost.getInstance(project).isVisible) {
      component.scheduleShow()
    }
    else {
      component.scheduleHide()
    }
  }

  fun update(project: Project) {
    components.forEach { (componentProject, component) ->
      if (componentProject == project) {
        update(project, component)
      }
    }
  }

  companion object {
    private const val ACTION_GROUP: String = "ExternalSystem.ProjectRefreshActionGroup"
  }
}
