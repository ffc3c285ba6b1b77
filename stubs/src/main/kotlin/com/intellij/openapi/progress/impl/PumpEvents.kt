// Stand-in for the host platform's event pumping while the UI thread waits for something.
package com.intellij.openapi.progress.impl

import com.intellij.ide.IdeEventQueue
import java.awt.EventQueue
import java.awt.Toolkit

/**
 * Returns once the exit condition holds. On the UI thread, events keep being dispatched meanwhile,
 * so that work queued for the UI thread can finish; elsewhere, the thread just waits.
 */
fun IdeEventQueue.pumpEventsForHierarchy(exitCondition: () -> Boolean) {
  if (!EventQueue.isDispatchThread()) {
    while (!exitCondition()) Thread.sleep(10)
    return
  }
  val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
  val watcher = Thread {
    while (!exitCondition()) Thread.sleep(10)
    loop.exit()
  }
  watcher.isDaemon = true
  watcher.start()
  if (!exitCondition()) loop.enter()
}
