// Stand-in for the host platform's look of an empty tool window: its background, and its content UI
// laid out again.
package com.intellij.ide.actions

import com.intellij.openapi.wm.ToolWindow
import com.intellij.util.ui.UIUtil

object ToolWindowEmptyStateAction {
  @JvmStatic
  fun setEmptyStateBackground(toolWindow: ToolWindow) {
    toolWindow.component.background = UIUtil.getPanelBackground()
  }

  @JvmStatic
  fun rebuildContentUi(toolWindow: ToolWindow) = toolWindow.component.revalidate()
}
