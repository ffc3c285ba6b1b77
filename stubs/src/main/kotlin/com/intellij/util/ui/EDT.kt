// Stand-in for the host platform's check of the UI thread.
package com.intellij.util.ui

import java.awt.EventQueue

object EDT {
  @JvmStatic
  fun isCurrentThreadEdt(): Boolean = EventQueue.isDispatchThread()
}
