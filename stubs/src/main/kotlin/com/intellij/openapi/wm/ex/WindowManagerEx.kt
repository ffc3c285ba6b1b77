// Stand-in for the host platform's extended window manager.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.WindowManager

abstract class WindowManagerEx : WindowManager() {
  val projectFrameHelpers: List<IdeFrame> get() = getAllProjectFrames().toList()

  companion object {
    @JvmStatic
    fun getInstanceEx(): WindowManagerEx = com.intellij.openapi.wm.impl.WindowManagerImpl
  }
}
