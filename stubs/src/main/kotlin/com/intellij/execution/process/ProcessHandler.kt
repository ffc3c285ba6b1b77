// Stand-in for the host platform's handle of a running process: stopping it either destroys the
// process or detaches from it (which is the handler's choice), and the listeners hear the end.
package com.intellij.execution.process

import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  /** The exit code, once the process ended. */
  @Volatile
  var exitCode: Int? = null
    private set

  @Volatile
  var isProcessDetached: Boolean = false
    private set

  val isProcessTerminated: Boolean get() = exitCode != null

  fun addProcessListener(listener: ProcessListener) {
    listeners.add(listener)
  }

  /**
   * Calls the implementation on every call; the platform does so once only.
   */
  fun destroyProcess() = destroyProcessImpl()

  fun detachProcess() = detachProcessImpl()

  protected abstract fun destroyProcessImpl()

  protected abstract fun detachProcessImpl()

  /** Whether stopping detaches rather than destroys. */
  abstract fun detachIsDefault(): Boolean

  abstract fun getProcessInput(): OutputStream?

  protected fun notifyProcessTerminated(exitCode: Int) {
    this.exitCode = exitCode
    listeners.forEach { it.processTerminated(exitCode) }
  }

  protected fun notifyProcessDetached() {
    isProcessDetached = true
  }
}
