// Stand-in for the host platform's OS process handlers: the process starts at once; output and exit are told once notifying starts.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.diagnostic.Logger
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The output of a finished process. */
class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int) {
  override fun toString() = "exit code $exitCode, stdout: '$stdout', stderr: '$stderr'"
}

interface ProcessListener {
  fun onTextAvailable(text: String, isStdout: Boolean) {}
  fun processTerminated(exitCode: Int) {}
}

/** Collects what the process prints and its exit code. */
open class CapturingProcessAdapter : ProcessListener {
  private val stdout = StringBuffer()
  private val stderr = StringBuffer()

  @Volatile
  private var exitCode = -1

  val output: ProcessOutput get() = ProcessOutput(stdout.toString(), stderr.toString(), exitCode)

  override fun onTextAvailable(text: String, isStdout: Boolean) {
    (if (isStdout) stdout else stderr).append(text)
  }

  override fun processTerminated(exitCode: Int) {
    this.exitCode = exitCode
  }
}

open class OSProcessHandler(commandLine: GeneralCommandLine) {
  protected val process: Process = commandLine.createProcess()
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  /** Null until the process has ended and that was noticed (only after [startNotify]). */
  @Volatile
  var exitCode: Int? = null
    private set

  fun addProcessListener(listener: ProcessListener) {
    listeners.add(listener)
  }

  /** Starts reading the output and waiting for the exit. */
  fun startNotify() {
    val readers = listOf(true to process.inputStream, false to process.errorStream).map { (isStdout, stream) ->
      thread(isDaemon = true) {
        stream.bufferedReader().useLines { lines -> lines.forEach { line -> listeners.forEach { it.onTextAvailable(line + "\n", isStdout) } } }
      }
    }
    thread(isDaemon = true) {
      val code = process.waitFor()
      readers.forEach { it.join() }
      listeners.forEach { it.processTerminated(code) }
      exitCode = code
    }
  }

  companion object {
    /** Waiting for a process must not block the UI thread. */
    @JvmStatic
    fun checkEdtAndReadAction(handler: OSProcessHandler) {
      if (EventQueue.isDispatchThread()) Logger.getInstance(OSProcessHandler::class.java).error("Waiting for $handler on the UI thread")
    }
  }
}

open class KillableProcessHandler(commandLine: GeneralCommandLine) : OSProcessHandler(commandLine) {
  fun killProcess() {
    process.destroyForcibly()
  }
}

object OSProcessUtil {
  @JvmStatic
  fun getCurrentProcessId(): Int = ProcessHandle.current().pid().toInt()
}
