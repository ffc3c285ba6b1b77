// Stand-in for the host platform's welcome frame: headless, showing it is a line on the console.
package com.intellij.openapi.wm.impl.welcomeScreen

import com.intellij.openapi.project.ProjectManager

object WelcomeFrame {
  @Volatile
  var isShown: Boolean = false
    private set

  @JvmStatic
  fun showIfNoProjectOpened() {
    if (ProjectManager.getInstance().openProjects.isNotEmpty() || isShown) return
    isShown = true
    println("Welcome screen")
  }
}
