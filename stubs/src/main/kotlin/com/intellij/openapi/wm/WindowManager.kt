// Stand-in for the host platform's window manager: headless, a project has one frame while it is open.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

class IdeFrame(val project: Project)

abstract class WindowManager {
  fun getAllProjectFrames(): Array<IdeFrame> = ProjectManager.getInstance().openProjects.map(::IdeFrame).toTypedArray()

  companion object {
    @JvmStatic
    fun getInstance(): WindowManager = com.intellij.openapi.wm.impl.WindowManagerImpl
  }
}
