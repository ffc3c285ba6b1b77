/*
 * Writes the Structure tool window's visibility into the project's code structure protocol model
 * whenever tool window state changes or the Structure window is registered.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.jetbrains.rd.ide.model.getCodeStructureTreeModel
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel

/**
 * Receives, transforms and redirects toolwindow visibility state changes.
 */
internal class FrontendFileStructureToolWindowManagerListener(private val project: Project) : ToolWindowManagerListener {
  override fun stateChanged(toolWindowManager: ToolWindowManager) {
    // frontendProjectSession is read without a null check, so this relies on the project having a
    // frontend session.
    val model = project.frontendProjectSession.protocolModel.getCodeStructureTreeModel()
    sendToolwindowVisibilityState(toolWindowManager, model)
  }

  override fun toolWindowsRegistered(ids: MutableList<String>, manager: ToolWindowManager) {
    // Registration of other tool windows is ignored.
    if (ids.contains("Structure")) stateChanged(manager)
  }
}
