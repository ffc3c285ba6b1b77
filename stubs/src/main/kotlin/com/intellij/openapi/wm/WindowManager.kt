// Stand-in for the host platform's window manager: a project has one frame while it is open, a
// window only when not headless.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.impl.ProjectFrameHelper
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.util.WeakHashMap

/** The frame of an open project, with its status bar. */
interface IdeFrame {
  val project: Project?
  val statusBar: StatusBar?
}

abstract class WindowManager {
  /** The window that had the focus last; none while no window of this process has it. */
  val mostRecentFocusedWindow: Window?
    get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

  private val frames = WeakHashMap<Project, ProjectFrameHelper>()

  fun getAllProjectFrames(): Array<IdeFrame> = ProjectManager.getInstance().openProjects.mapNotNull(::frameHelper).toTypedArray()

  /** The window of the project's frame; headless, a frame has no window. */
  fun getFrame(project: Project?): javax.swing.JFrame? = frameHelper(project)?.frame

  /** The status bar of the project's frame while it is open, else null. */
  fun getStatusBar(project: Project): StatusBar? = frameHelper(project)?.statusBar

  /** The frame of the project while it is open and has its window (never headless), else null. */
  fun getIdeFrame(project: Project?): IdeFrame? = frameHelper(project)?.takeIf { it.frame != null }

  private fun frameHelper(project: Project?): ProjectFrameHelper? = synchronized(frames) {
    project?.takeIf { it in ProjectManager.getInstance().openProjects }?.let { frames.getOrPut(it) { ProjectFrameHelper(it) } }
  }

  companion object {
    @JvmStatic
    fun getInstance(): WindowManager = com.intellij.openapi.wm.impl.WindowManagerImpl
  }
}
