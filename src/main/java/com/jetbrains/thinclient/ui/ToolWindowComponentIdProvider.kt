package com.jetbrains.thinclient.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.ide.model.ToolWindowComponentId
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.ui.ComponentIdProvider
import java.awt.Component

/**
 * Turns a tool window component id back into a Swing component: it finds the project through the
 * client session, looks up the tool window by id, and returns the component of its selected
 * content.
 */
class ToolWindowComponentIdProvider : ComponentIdProvider<ToolWindowComponentId> {
  override fun tryGetComponent(
    componentId: ComponentId,
    session: ClientAppSession,
    parentComponent: Component?
  ): Component? {
    // Any other id type yields null; parentComponent is not used.
    if (componentId !is ToolWindowComponentId) {
      return null
    }

    val project = session.getProjectSession(componentId.projectId)?.project ?: return null
    val toolWindowManager = ToolWindowManager.getInstance(project)
    val toolWindow = toolWindowManager.getToolWindow(componentId.id) ?: return null

    val contentManager = toolWindow.contentManager
    // Falls back to the whole tool window component when no content is selected.
    return contentManager.selectedContent?.component ?: toolWindow.component
  }
}
