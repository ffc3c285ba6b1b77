// Stand-in for the host platform's invokers: a thread of its own on which a tree model's work runs,
// one task after another, until the model is disposed.
package com.intellij.util.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executors

class Invoker private constructor(name: String) {
  @Volatile
  private var thread: Thread? = null
  private val executor = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true; thread = this } }

  /** True on the invoker's thread. */
  val isValidThread: Boolean get() = Thread.currentThread() == thread

  /** Runs the task on the invoker's thread (at once when called there). */
  fun invoke(task: () -> Unit) {
    if (isValidThread) task()
    else if (!executor.isShutdown) executor.execute(task)
  }

  companion object {
    /** An invoker whose tasks run in the background (holding a read action) until the parent is disposed. */
    @JvmStatic
    fun forBackgroundThreadWithReadAction(parent: Disposable): Invoker =
      Invoker("Invoker of $parent").also { invoker -> Disposer.register(parent) { invoker.executor.shutdownNow() } }
  }
}

interface InvokerSupplier {
  val invoker: Invoker
}
