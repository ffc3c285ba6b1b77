package com.jetbrains.rdclient.util.idea

import java.awt.Toolkit
import java.time.Duration
import javax.swing.Timer

/**
 * A pumping pass shorter than this leaves no time to sleep between flushes of the event queue.
 */
val minimalIntervalToSleepBetweenPumping: Duration = Duration.ofMillis(10)

/**
 * Dispatches the pending events of the UI thread for [duration]; called on the UI thread while it waits for something.
 */
fun pumpMessages(duration: Duration) {
  // A secondary loop dispatches events while this call blocks, so the UI keeps responding.
  val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
  // A one-shot Swing timer fires on the event queue and ends the loop once the duration has
  // passed.
  val timer = Timer(duration.toMillis().toInt()) { loop.exit() }
  timer.isRepeats = false
  timer.start()
  // Blocks until the timer exits the loop.
  loop.enter()
}
