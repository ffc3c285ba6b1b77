/*
 * Stands in as a process handler with no real process behind it. It registers itself with
 * ThinClientProcessHandlersDetachingManager on construction and removes itself when terminated,
 * destroyed or detached. Callers report the exit code through onProcessTerminated, while destroy
 * reports -1. There is no process input stream.
 */
package com.jetbrains.thinclient

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import java.io.OutputStream

// Registers itself with ThinClientProcessHandlersDetachingManager and unregisters once terminated or detached.
open class ThinClientFakeProcessHandler(val project: Project) : ProcessHandler() {
  companion object {
    private val logger = logger<ThinClientFakeProcessHandler>()
  }


  /**
   * Runs in the base init, so every instance, including subclasses, is registered before subclass
   * initialisation.
   */
  init {
    ThinClientProcessHandlersDetachingManager.getInstance().addHandler(this)
  }

  /**
   * With false, stopping this handler destroys it rather than detaching it.
   */
  override fun detachIsDefault() = false
  override fun getProcessInput(): OutputStream? = null
  fun onProcessTerminated(exitCode: Int) {
    notifyProcessTerminated(exitCode)
    unregister()
  }

  protected override fun destroyProcessImpl() {
    notifyProcessTerminated(-1)
    unregister()
  }

  override fun detachProcessImpl() {
    // Unregisters before notifying, so detach listeners already see the handler removed.
    unregister()

    notifyProcessDetached()
    logger.info("Process handler was detached")
  }

  private fun unregister() {
    // Looks the service up again and throws with the class loader and current client id if it is
    // missing.
    val service = ApplicationManager.getApplication().getService(ThinClientProcessHandlersDetachingManager::class.java) ?: throw RuntimeException("Cannot find service ${ThinClientProcessHandlersDetachingManager::class.java.name} (classloader=${ThinClientProcessHandlersDetachingManager::class.java.classLoader}, client=${ClientId.currentOrNull})")
    service.removeHandler(this)
  }
}
