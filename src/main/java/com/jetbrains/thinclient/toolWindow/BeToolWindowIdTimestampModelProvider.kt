/*
 * Builds a timestamp model carrying a tool window's id for an action invoked from that tool
 * window, or null when there is none.
 */
package com.jetbrains.thinclient.toolWindow

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.wm.ToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowIdTimestampModel
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

class BeToolWindowIdTimestampModelProvider : ActionTimestampModelProvider {

    override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
        val toolwindow = dataContext.getData(PlatformDataKeys.TOOL_WINDOW)?.takeUnless { it.isDisposed } ?: return null

        // Only a client property strictly equal to true qualifies, so a missing or non-Boolean
        // value yields null.
        if (toolwindow.component.getClientProperty("BACKEND_BACKED_TOOLWINDOW_KEY") != true) return null

        return BeToolWindowIdTimestampModel(toolwindow.id)
    }
}
