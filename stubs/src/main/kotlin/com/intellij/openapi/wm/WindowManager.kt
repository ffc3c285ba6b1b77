// Stand-in for the host platform's window manager: headless, a project has one frame while it is open.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.util.Collections
import java.util.WeakHashMap

/** The frame of an open project, with its status bar. */
class IdeFrame(val project: Project) {
  val statusBar: StatusBar = com.intellij.openapi.wm.impl.status.IdeStatusBarImpl()
}

abstract class WindowManager {
  /** The window that had the focus last; none while no window of this process has it. */
  val mostRecentFocusedWindow: Window?
    get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

  private val frames = Collections.synchronizedMap(WeakHashMap<Project, IdeFrame>())

  fun getAllProjectFrames(): Array<IdeFrame> = ProjectManager.getInstance().openProjects.mapNotNull(::getIdeFrame).toTypedArray()

  /** The window of the project's frame: headless, a frame has no window. */
  fun getFrame(project: Project?): javax.swing.JFrame? = null

  /** The status bar of the project's frame while it is open, else null. */
  fun getStatusBar(project: Project): StatusBar? = getIdeFrame(project)?.statusBar

  /** The frame of the project while it is open, else null. */
  fun getIdeFrame(project: Project?): IdeFrame? =
    project?.takeIf { it in ProjectManager.getInstance().openProjects }?.let { frames.getOrPut(it) { IdeFrame(it) } }

  companion object {
    @JvmStatic
    fun getInstance(): WindowManager = com.intellij.openapi.wm.impl.WindowManagerImpl
  }
}
