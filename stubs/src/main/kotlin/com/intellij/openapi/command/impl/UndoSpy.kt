// Stand-in for the host platform's undo spy: the undo subsystem's watcher of commands, when the
// undo subsystem registers one as an application service.
package com.intellij.openapi.command.impl

import com.intellij.openapi.application.ApplicationManager

interface UndoSpy {
  /** Leaves the changes of the command in progress to the backend's undo. */
  fun markCurrentCommandAsBackendOnly()

  companion object {
    @JvmStatic
    fun getInstance(): UndoSpy? = ApplicationManager.getApplication().getService(UndoSpy::class.java)
  }
}
