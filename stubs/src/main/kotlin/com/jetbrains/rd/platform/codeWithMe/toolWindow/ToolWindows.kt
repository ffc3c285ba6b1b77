// Stand-in for the protocol platform's tool window helpers: which tab a client's location names,
// the refresh of the tabs that show where clients are, and the tracker that keeps a property at the
// id of the project's active tool window.
package com.jetbrains.rd.platform.codeWithMe.toolWindow

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.jetbrains.rd.ide.model.RdActiveToolWindow
import com.jetbrains.rd.ide.model.RdContentTabName
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

/** Whether the location is in the tool window, and in the tab when one is given. */
fun RdActiveToolWindow.matchesTab(toolWindowId: String, contentName: RdContentTabName?): Boolean =
  this.toolWindowId == toolWindowId && (contentName == null || this.contentName == contentName)

/** Lays out again the tabs of the project's tool windows, which show where the clients are. */
fun updateAllToolWindowTabs(project: Project) {
  val manager = ToolWindowManager.getInstance(project) as ToolWindowManagerImpl
  manager.ids.mapNotNull(manager::getToolWindow).forEach { it.component.revalidate() }
}

/** Keeps the property at the id of the active tool window of the project (null when none is, or it is not visible to others). */
open class ActiveToolWindowTracker(private val project: Project, protected val property: IProperty<String?>, lifetime: Lifetime) {
  init {
    project.messageBus.subscribe(lifetime, ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun stateChanged(toolWindowManager: ToolWindowManager) = updateActiveContent()
    })
  }

  protected fun updateActiveContent() {
    val manager = ToolWindowManager.getInstance(project) as ToolWindowManagerImpl
    property.set(manager.ids.firstOrNull { manager.getToolWindow(it)?.isActive == true && isVisible(it) })
  }

  protected open fun isVisible(toolWindowId: String): Boolean = true
}
