// Stand-in for the host platform's tool windows of a project (see ToolWindows.kt).
package com.intellij.openapi.wm.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.ContentManager
import com.intellij.util.IncorrectOperationException
import com.intellij.util.ui.StatusText
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

@Service(Service.Level.PROJECT)
class ToolWindowManagerImpl(private val project: Project) : ToolWindowManager() {
  private val toolWindows = ConcurrentHashMap<String, ToolWindowImpl>()
  private val onLargeStripe = ConcurrentHashMap.newKeySet<String>()

  /** The registered tool windows, by id. */
  val ids: List<String> get() = toolWindows.keys.sorted()

  override fun getToolWindow(id: String?): ToolWindow? = id?.let { toolWindows[it] }

  override fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow {
    if (toolWindows.containsKey(task.id)) throw IllegalArgumentException("Tool window ${task.id} is already registered")
    // Registering publishes nothing here, unlike the platform, which tells
    // ToolWindowManagerListener.toolWindowsRegistered about the new id on the project's bus.
    return ToolWindowImpl(this, project, task).also { toolWindows[task.id] = it }
  }

  /**
   * Unregistering only marks the tool window disposed and publishes nothing, unlike the platform,
   * which tells the project's ToolWindowManagerListener subscribers that the tool window was
   * unregistered.
   */
  override fun unregisterToolWindow(id: String) {
    toolWindows.remove(id)?.isDisposed = true
  }

  fun setVisibleOnLargeStripe(id: String, visible: Boolean) {
    if (visible) onLargeStripe.add(id) else onLargeStripe.remove(id)
  }

  internal fun stateChanged() = project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(this)

  internal fun remove(toolWindow: ToolWindowImpl) {
    if (!toolWindows.remove(toolWindow.id, toolWindow)) throw IncorrectOperationException("Tool window ${toolWindow.id} is not registered")
    toolWindow.isDisposed = true
  }
}

class ToolWindowImpl internal constructor(
  private val manager: ToolWindowManagerImpl,
  override val project: Project,
  private val task: RegisterToolWindowTask,
) : ToolWindowEx {
  override val id: String get() = task.id
  override val component: JComponent = task.component ?: JPanel()
  override var isDisposed = false
    internal set
  override var isAvailable = task.shouldBeAvailable
  override var isShowStripeButton = true
  override var isActive = false
    private set
  override var isVisible = false
    private set
  override var icon: Icon? = task.icon
    private set
  override val stripeTitle: String? get() = task.stripeTitle?.invoke()
  override val emptyText = StatusText()

  var titleActions: List<AnAction> = emptyList()
    private set
  var tabActions: List<AnAction> = emptyList()
    private set
  var gearActions: ActionGroup? = null
    private set

  private var contentsCreated = false
  private val contents = ContentManager()

  /** The contents; the factory fills them on first use. */
  override val contentManager: ContentManager
    get() {
      if (!contentsCreated) {
        contentsCreated = true
        task.contentFactory?.createToolWindowContent(project, this)
      }
      return contents
    }

  override fun setIcon(icon: Icon) {
    this.icon = icon
  }

  override fun activate(runnable: Runnable?) = setState(visible = true, active = true, runnable)
  override fun show(runnable: Runnable?) = setState(visible = true, active = isActive, runnable)
  override fun hide() = setState(visible = false, active = false, null)

  private fun setState(visible: Boolean, active: Boolean, runnable: Runnable?) {
    contentManager
    val changed = visible != isVisible || active != isActive
    isVisible = visible
    isActive = active
    if (changed) manager.stateChanged()
    runnable?.run()
  }

  override fun remove() = manager.remove(this)

  override fun setTitleActions(actions: List<AnAction>) {
    titleActions = actions
  }

  override fun setTabActions(vararg actions: AnAction) {
    tabActions = actions.toList()
  }

  override fun setAdditionalGearActions(group: ActionGroup?) {
    gearActions = group
  }

  override fun toString() = "ToolWindow($id)"
}
