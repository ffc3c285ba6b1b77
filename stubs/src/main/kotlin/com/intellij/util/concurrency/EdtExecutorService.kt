// Stand-in for the host platform's executor of delayed work on the UI thread.
package com.intellij.util.concurrency

import java.awt.EventQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object EdtExecutorService {
  private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "EDT scheduler").apply { isDaemon = true } }

  @JvmStatic
  fun getScheduledExecutorInstance(): EdtExecutorService = this

  /** Runs the command on the UI thread after the delay. */
  fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> = timer.schedule(Runnable { EventQueue.invokeLater(command) }, delay, unit)
}
