// Stand-in for the host platform's window manager implementation and frame helpers.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ex.WindowManagerEx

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
