// Stand-in for the host platform's activity tracker: a count of the changes after which the UI
// updates its actions and presentations.
package com.intellij.ide

import java.util.concurrent.atomic.AtomicInteger

class ActivityTracker private constructor() {
  private val counter = AtomicInteger()

  val count: Int get() = counter.get()

  fun inc() {
    counter.incrementAndGet()
  }

  companion object {
    private val instance = ActivityTracker()

    @JvmStatic
    fun getInstance(): ActivityTracker = instance
  }
}
