/*
 * Adds a macOS dock menu item that opens the full IDE, but only when isStartedFromBigIdeOnMacOs()
 * holds. Clicking the item looks up the action registered as "OpenFullIdeFromEmbeddedFrontend" and
 * performs it with an event whose place is "DockMenu".
 */
package com.jetbrains.thinclient.actions

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.ui.mac.MacDockMenuActions
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import java.awt.MenuItem

class EmbeddedFrontendProcessMacDockMenuActions : MacDockMenuActions {
  override fun createMenuItem(): MenuItem? {
    // Each call repeats the bundle and product-info.json check on disk.
    if (!isStartedFromBigIdeOnMacOs()) return null

    return MenuItem(PlatformFrontendSplitBundle.message("action.OpenFullIdeFromEmbeddedFrontend.text")).apply {
      addActionListener {
        // If no action is registered under this id, the click does nothing.
        val action = ActionManager.getInstance().getAction("OpenFullIdeFromEmbeddedFrontend") ?: return@addActionListener
        val event = AnActionEvent.createFromAnAction(action, null, "DockMenu", DataManager.getInstance().getDataContext(null))
        ActionUtil.performAction(action, event)
      }
    }
  }
}
