// Stand-in for the host platform's thread checks.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
  @JvmStatic
  fun assertEventDispatchThread() {
    check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
  }

  /** Write-intent access is held on the event thread. */
  @JvmStatic
  fun assertWriteIntentReadAccess() {
    check(EventQueue.isDispatchThread()) { "Write-intent access is allowed from the event dispatch thread only" }
  }
}
