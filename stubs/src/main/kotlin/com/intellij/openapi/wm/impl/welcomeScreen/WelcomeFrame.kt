// Stand-in for the host platform's welcome frame: headless, showing it is a line on the console;
// a handler of the no-project state (extension point "com.intellij.noProjectStateHandler") may run instead.
package com.intellij.openapi.wm.impl.welcomeScreen

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ex.NoProjectStateHandler
import kotlinx.coroutines.runBlocking

object WelcomeFrame {
  @Volatile
  var isShown: Boolean = false
    private set

  @JvmStatic
  fun showIfNoProjectOpened() {
    if (ProjectManager.getInstance().openProjects.isNotEmpty() || isShown) return
    // A handler for the state, when one gives it, runs instead of the welcome screen.
    val handler = ExtensionPointName<NoProjectStateHandler>("com.intellij.noProjectStateHandler").extensionList.firstNotNullOfOrNull { it.createHandler() }
    if (handler != null) {
      runBlocking { handler() }
      return
    }
    isShown = true
    println("Welcome screen")
  }
}
