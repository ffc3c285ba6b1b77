/*
 * Maps focus inside a thin-client console panel to a focus node and back. getNode records whether
 * the focus owner sits in the command editor or the output editor, and follow turns a stored node
 * back into that editor's component; the handler reports itself optional.
 */
package com.jetbrains.thinclient.focus

import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdConsoleFocusNode
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusHandler
import com.jetbrains.rd.ui.bindable.views.ThinClientConsoleEditorPanel
import java.awt.Component

class FrontendConsoleUserFocusHandler : UserFocusHandler<RdConsoleFocusNode, ThinClientConsoleEditorPanel> {
  override fun isOptional(): Boolean {
    return true
  }

  override fun acceptComponent(component: Component): Boolean {
    return component is ThinClientConsoleEditorPanel
  }

  /**
   * The command editor is checked first, and a focus owner inside neither editor yields null.
   */
  override fun getNode(component: ThinClientConsoleEditorPanel, focusOwner: Component): RdConsoleFocusNode? {
    return if (UIUtil.isAncestor(component.commandEditor.component, focusOwner)) {
      RdConsoleFocusNode(true)
    } else if (UIUtil.isAncestor(component.editor.component, focusOwner)) {
      RdConsoleFocusNode(false)
    } else {
      null
    }
  }

  override fun follow(component: ThinClientConsoleEditorPanel, focusNode: RdConsoleFocusNode, activate: Boolean): Component {
    return if (focusNode.isCommandEditor) component.commandEditor.component else component.editor.component
  }
}
