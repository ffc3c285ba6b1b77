// Stand-in for the host platform's alarm: runs requests on the UI thread after their delay; cancelled
// requests do not run.
package com.intellij.util

import javax.swing.Timer

class Alarm {
  private val timers = mutableListOf<Timer>()

  fun addRequest(request: Runnable, delayMillis: Int) {
    val timer = Timer(delayMillis, null)
    timer.addActionListener {
      synchronized(timers) { timers.remove(timer) }
      request.run()
    }
    timer.isRepeats = false
    synchronized(timers) { timers.add(timer) }
    timer.start()
  }

  fun cancelAllRequests(): Int = synchronized(timers) {
    timers.forEach { it.stop() }
    timers.size.also { timers.clear() }
  }
}
