// Stand-in for the host platform's tool windows: a project's tool windows by id, each registered
// with the factory that fills it with contents (on first use of its content manager), its place,
// availability and visibility; a change of visibility is told to ToolWindowManagerListener on the
// project's bus. Headless, nothing is painted.
package com.intellij.openapi.wm

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.intellij.ui.content.ContentManager
import javax.swing.Icon
import javax.swing.JComponent

/**
 * Unlike the platform's ToolWindowAnchor, this stub has no TOP anchor.
 */
enum class ToolWindowAnchor { LEFT, RIGHT, BOTTOM }

object ToolWindowId {
  const val PROJECT_VIEW = "Project"
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class RegisterToolWindowTask(
  val id: String,
  val anchor: ToolWindowAnchor = ToolWindowAnchor.BOTTOM,
  val component: JComponent? = null,
  val sideTool: Boolean = false,
  val canCloseContent: Boolean = true,
  val shouldBeAvailable: Boolean = true,
  val contentFactory: ToolWindowFactory? = null,
  val icon: Icon? = null,
  val stripeTitle: (() -> String?)? = null,
)

interface ToolWindow {
  val id: String
  val project: Project
  val component: JComponent
  val contentManager: ContentManager
  val isDisposed: Boolean
  var isAvailable: Boolean
  var isShowStripeButton: Boolean
  val isActive: Boolean
  val isVisible: Boolean
  val icon: Icon?
  val stripeTitle: String?

  fun setIcon(icon: Icon)

  /** Shows the tool window and gives it the focus; then runs the action. */
  fun activate(runnable: Runnable?)
  fun show(runnable: Runnable? = null)
  fun hide()
  fun remove()
  fun setTitleActions(actions: List<AnAction>)

  companion object {
    /** Set on a content whose icon the tab shows. */
    @JvmField
    val SHOW_CONTENT_ICON: Key<Boolean> = Key.create("ContentIcon")
  }
}

abstract class ToolWindowManager {
  abstract fun getToolWindow(id: String?): ToolWindow?
  abstract fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow
  abstract fun unregisterToolWindow(id: String)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.service<ToolWindowManagerImpl>()
  }
}
