/*
 * Builds a component id for the tool window found in a data context, pairing the tool window's
 * project id with its id; a context with no tool window yields null.
 */
package com.jetbrains.thinclient.ui

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.ide.model.ToolWindowComponentId
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.ui.ComponentIdOwner

class ToolWindowComponentIdOwner : ComponentIdOwner {
  override fun createComponentId(dataContext: DataContext): ComponentId? {
    val toolWindow = PlatformDataKeys.TOOL_WINDOW.getData(dataContext) ?: return null
    val project = toolWindow.project

    return ToolWindowComponentId(
      project.getRdProjectId(),
      toolWindow.id
    )
  }
}
