// Stand-in for the host platform's focus manager of a project: that of the application here.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFocusManager

object FocusManagerImpl {
  @JvmStatic
  fun getInstance(project: Project): IdeFocusManager = IdeFocusManager.getGlobalInstance()
}
