// Stand-in for the host platform's window manager implementation, frame helpers and project frame windows.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import javax.swing.JFrame

object WindowManagerImpl : WindowManagerEx() {
  /** While open, a closing project's frame is kept for the next project. */
  @Volatile
  var isFrameReuseEnabled = false
    private set

  fun withFrameReuseEnabled(): AutoCloseable {
    isFrameReuseEnabled = true
    return AutoCloseable { isFrameReuseEnabled = false }
  }
}

object CloseProjectWindowHelper {
  @JvmField
  val SHOW_WELCOME_FRAME_FOR_PROJECT: Key<Boolean> = Key.create("showWelcomeFrameForProject")
}

/** A project's frame: its status bar, and its window unless headless (shown at once, closed with the project). */
class ProjectFrameHelper(override val project: Project) : IdeFrame {
  override val statusBar: StatusBar = IdeStatusBarImpl(project)

  val frame: IdeFrameImpl? = if (GraphicsEnvironment.isHeadless()) null else IdeFrameImpl(this)
}

/** The window of a project's frame. */
class IdeFrameImpl(helper: ProjectFrameHelper) : JFrame(helper.project.name), IdeFrame by helper {
  init {
    setSize(800, 600)
    isVisible = true
    Disposer.register(helper.project) { EventQueue.invokeLater(::dispose) }
  }
}
