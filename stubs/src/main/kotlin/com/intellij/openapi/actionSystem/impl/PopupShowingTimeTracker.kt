// Stand-in for the host platform's tracker of how long popups take to show: it logs the time from
// the trigger to the window when the registry key "ide.popup.show.time.log" is on.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import java.awt.Window

object PopupShowingTimeTracker {
  @JvmStatic
  fun showElapsedMillisIfConfigured(triggerTime: Long, window: Window) {
    if (triggerTime < 0 || !Registry.`is`("ide.popup.show.time.log", false)) return
    Logger.getInstance(PopupShowingTimeTracker::class.java).info("${window.name}: ${System.currentTimeMillis() - triggerTime} ms")
  }
}
