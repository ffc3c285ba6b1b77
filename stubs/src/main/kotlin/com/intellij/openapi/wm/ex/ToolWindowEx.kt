// Stand-in for the host platform's tool window extras: the text shown while it has no content, its
// tab and gear actions; and the listeners told when a tool window's state changes.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic
import com.intellij.util.ui.StatusText

interface ToolWindowEx : ToolWindow {
  val emptyText: StatusText?
  fun setTabActions(vararg actions: AnAction)
  fun setAdditionalGearActions(group: ActionGroup?)
}

interface ToolWindowManagerListener {
  fun stateChanged(toolWindowManager: ToolWindowManager) {}

  fun toolWindowsRegistered(ids: MutableList<String>, toolWindowManager: ToolWindowManager) {}

  companion object {
    @JvmField
    val TOPIC = Topic(ToolWindowManagerListener::class.java)
  }
}
