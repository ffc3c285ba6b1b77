// Stand-in for the host platform's process runner: runs the command and collects its output.
package com.intellij.execution.util

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object ExecUtil {
  /** Waits up to the timeout; a process still running then is killed and gives exit code -1. */
  @JvmStatic
  fun execAndGetOutput(commandLine: GeneralCommandLine, timeoutInMilliseconds: Int = Int.MAX_VALUE): ProcessOutput {
    // Start failures throw IOException here; the platform throws ExecutionException instead.
    val process = commandLine.toProcessBuilder().start()
    var stdout = ""
    var stderr = ""
    val readers = listOf(thread { stdout = process.inputStream.bufferedReader().readText() },
                         thread { stderr = process.errorStream.bufferedReader().readText() })
    val finished = process.waitFor(timeoutInMilliseconds.toLong(), TimeUnit.MILLISECONDS)
    if (!finished) process.destroyForcibly()
    readers.forEach { it.join() }
    return ProcessOutput(stdout, stderr, if (finished) process.exitValue() else -1)
  }
}
