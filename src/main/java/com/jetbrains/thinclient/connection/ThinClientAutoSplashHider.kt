/*
 * Hides the startup splash screen each time a progress window is created, through the progress
 * window listener callback.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.progress.util.ProgressWindow
import com.intellij.platform.ide.bootstrap.hideSplash

internal class ThinClientAutoSplashHider : ProgressWindow.Listener {
  override fun progressWindowCreated(pw: ProgressWindow) {
    hideSplash()
  }
}
