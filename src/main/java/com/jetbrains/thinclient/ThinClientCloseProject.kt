/*
 * Close project action that, once no project frames remain, shows the thin-client welcome screen
 * or exits through ThinClientWelcomeManager.
 */
package com.jetbrains.thinclient

import com.intellij.ide.actions.CloseProjectAction
import com.intellij.openapi.wm.WindowManager
import com.jetbrains.thinclient.welcomeScreen.ThinClientWelcomeManager

class ThinClientCloseProject : CloseProjectAction() {
  override fun showWelcomeFrameIfNeeded() {
    val windowManager = WindowManager.getInstance()
    val allProjectFrames = windowManager.getAllProjectFrames()
    if (allProjectFrames.isEmpty()) {
      ThinClientWelcomeManager.showWelcomeScreenOrExit()
    }
  }
}
