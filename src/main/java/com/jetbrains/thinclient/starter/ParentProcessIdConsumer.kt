/*
 * Handles the parent-pid starter argument by parsing a process ID and looking up that process. If
 * it still exists, a coroutine on the IO dispatcher waits for it to exit. The coroutine then
 * switches to the EDT, leaves all modal dialogs and exits the client application.
 */
package com.jetbrains.thinclient.starter

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import com.intellij.util.io.await
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ParentProcessIdConsumer : ThinClientStarterArgConsumer {
  companion object {
    const val ARG_NAME = "parent-pid"
    private val logger = Logger.getInstance(ParentProcessIdConsumer::class.java)
  }

  override val argName: String get() = ARG_NAME

  override fun consume(argValue: String, rawArgs: List<String>, asyncCoroutineScope: CoroutineScope?) {
    // A value that is not a number, for example "abc", is ignored with no log line.
    val parentProcessPid = argValue.toLongOrNull() ?: return
    logger.info("Client will watch for parent process with ID $parentProcessPid")
    // Without an async scope there is nothing to host the waiting coroutine, so this case is
    // logged as an error and the process is not watched.
    if (asyncCoroutineScope == null) {
      logger.error("Client asked to watch for process from external command line invocation; this is an error")
      return
    }

    val optParentProcess = ProcessHandle.of(parentProcessPid)
    // ProcessHandle.of gives an empty Optional when no live process has that ID.
    if (optParentProcess.isEmpty()) {
      logger.warn("Can't find process with ID $parentProcessPid; did it terminate while we were launching?")
      return
    }

    asyncCoroutineScope.launch(Dispatchers.IO) {
      // wait until the parent process terminates
      val future = optParentProcess.get().onExit()
      future.await()
      logger.info("Parent process (pid $parentProcessPid) exited, the client will now exit too")
      // leave all modals on the EDT, then exit the application
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        // ModalityState.any() lets this block run while modal dialogs are open, and it leaves them
        // before exiting.
        LaterInvocator.forceLeaveAllModals("Parent process exited, client is closing")
        application.exit(true, true, false, 0)
      }
    }
  }
}
