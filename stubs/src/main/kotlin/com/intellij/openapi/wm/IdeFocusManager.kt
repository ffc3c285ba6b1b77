// Stand-in for the host platform's focus manager: headless, the focus is the component last asked
// to take it, and the last focused frame is the frame of that component's project.
package com.intellij.openapi.wm

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Window
import javax.swing.SwingUtilities

abstract class IdeFocusManager {
  /** The component that has the focus, or null. */
  abstract val focusOwner: Component?

  abstract fun requestFocus(component: Component, forced: Boolean)

  /** Runs the action once the focus requests made so far are done; here they are done at once. */
  fun doWhenFocusSettlesDown(action: Runnable) = action.run()

  /** The window of the focused component. */
  val lastFocusedIdeWindow: Window?
    get() = focusOwner?.let { it as? Window ?: SwingUtilities.getWindowAncestor(it) }

  val lastFocusedFrame: IdeFrame?
    get() = focusOwner?.let { CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(it)) }?.let { project -> WindowManager.getInstance().getAllProjectFrames().firstOrNull { it.project == project } }

  private object Headless : IdeFocusManager() {
    @Volatile
    override var focusOwner: Component? = null

    override fun requestFocus(component: Component, forced: Boolean) {
      // This only records the component. The keyboard focus never moves, unlike with the
      // platform's focus manager.
      focusOwner = component
    }
  }

  companion object {
    @JvmStatic
    fun getGlobalInstance(): IdeFocusManager = Headless

    @JvmStatic
    fun getInstance(project: Project?): IdeFocusManager = Headless

    /** The focus manager of the component's window. */
    @JvmStatic
    fun findInstanceByComponent(component: Component): IdeFocusManager = Headless
  }
}
