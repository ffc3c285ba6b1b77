// Stand-in for the host platform's executor of work that may wait: one background thread, in turn.
package com.intellij.util.concurrency

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class NonUrgentExecutor private constructor() : Executor {
  private val executor = Executors.newSingleThreadExecutor { Thread(it, "Non-urgent work").apply { isDaemon = true } }

  override fun execute(command: Runnable) = executor.execute(command)

  companion object {
    private val instance = NonUrgentExecutor()

    @JvmStatic
    fun getInstance(): NonUrgentExecutor = instance
  }
}
