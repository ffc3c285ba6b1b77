package com.jetbrains.rdclient.fileStructure

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.jetbrains.rd.ide.model.codeStructureTreeModel
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.getProtocolModel

/**
 * Receives, transforms and redirects toolwindow visibility state changes.
 */
internal class FrontendFileStructureToolWindowManagerListener(private val project: Project) : ToolWindowManagerListener {
  /**
   * Runs on every tool window state change and resends the Structure window visibility each time.
   */
  override fun stateChanged(toolWindowManager: ToolWindowManager) {
    val model = getProtocolModel(project.getFrontendProjectSession()).codeStructureTreeModel
    sendToolwindowVisibilityState(toolWindowManager, model)
  }

  override fun toolWindowsRegistered(ids: MutableList<String>, manager: ToolWindowManager) {
    // Only registration of the "Structure" window triggers a resend.
    if (ids.contains("Structure")) stateChanged(manager)
  }
}
