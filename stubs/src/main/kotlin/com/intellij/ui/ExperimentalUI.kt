// Stand-in for the host platform's UI generation switch and window-shape facts.
package com.intellij.ui

import com.intellij.openapi.util.SystemInfoRt
import com.intellij.openapi.util.registry.Registry
import java.awt.GraphicsEnvironment

object ExperimentalUI {
  /** The new UI is on unless the registry key "ide.experimental.ui" says otherwise. */
  @JvmStatic
  fun isNewUI(): Boolean = Registry.`is`("ide.experimental.ui", true)

  @JvmStatic
  fun getInstance(): ExperimentalUI = this

  /** Switches the UI generation (the registry key); the new look shows after a restart, which may be suggested. */
  fun setNewUIInternal(newUI: Boolean, suggestRestart: Boolean) = Registry.get("ide.experimental.ui").setValue(newUI.toString())
}

object WindowRoundedCornersManager {
  /** Windows get rounded corners only on a screen, from the window systems that draw them. */
  @JvmStatic
  fun isAvailable(): Boolean = !GraphicsEnvironment.isHeadless() && (SystemInfoRt.isMac || SystemInfoRt.isWindows)
}
