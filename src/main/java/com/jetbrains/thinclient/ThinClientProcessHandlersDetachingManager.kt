/*
 * Keeps an application-wide set of ThinClientFakeProcessHandler instances so that the ones
 * belonging to a closing project get detached. Callers register with addHandler and unregister
 * with removeHandler. MyCloseHandler reads the same set through getInstance when the platform asks
 * whether a project may close.
 */
package com.jetbrains.thinclient

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseHandler
import java.util.concurrent.CopyOnWriteArraySet

@Service
class ThinClientProcessHandlersDetachingManager {
  /**
   * Copy-on-write set: concurrent adds and removes never break an iteration in progress, and
   * adding a duplicate handler has no effect.
   */
  private val handlers = CopyOnWriteArraySet<ThinClientFakeProcessHandler>()

  fun addHandler(handler: ThinClientFakeProcessHandler) {
    handlers.add(handler)
  }

  fun removeHandler(handler: ThinClientFakeProcessHandler) {
    handlers.remove(handler)
  }

  class MyCloseHandler : ProjectCloseHandler {
    /**
     * Never vetoes closing; detaches the registered handlers of the closing project, which unregister
     * themselves as they detach.
     */
    override fun canClose(project: Project): Boolean {
      // Logs whenever any handler is registered, even if none belongs to the closing project.
      val handlers = getInstance().handlers
      if (handlers.isNotEmpty()) {
        logger.info("Detaching process handlers before project closing")
      }
      for (handler in handlers.filter { it.project == project }) {
        handler.detachProcess()
      }
      return true
    }
  }

  companion object {
    private val logger = Logger.getInstance(ThinClientProcessHandlersDetachingManager::class.java)

    fun getInstance(): ThinClientProcessHandlersDetachingManager {
      val serviceClass = ThinClientProcessHandlersDetachingManager::class.java
      // Throws instead of returning null. The message gives the class loader and current client to
      // help diagnose a missing service.
      return ApplicationManager.getApplication().getService(serviceClass) ?: throw RuntimeException(
        "Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})"
      )
    }
  }
}
