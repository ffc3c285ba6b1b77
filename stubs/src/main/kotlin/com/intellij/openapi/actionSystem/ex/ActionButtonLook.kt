// Stand-in for the host platform's looks of action buttons: which background a button has in each
// of its states (normal, pushed, popped). Headless, nothing is painted.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionButtonComponent
import java.awt.Color
import javax.swing.JComponent

abstract class ActionButtonLook {
  open fun getStateBackground(component: JComponent, state: Int): Color? =
    if (state == ActionButtonComponent.NORMAL) component.background.takeIf { component.isBackgroundSet } else component.background

  companion object {
    @JvmField
    val SYSTEM_LOOK: ActionButtonLook = object : ActionButtonLook() {}
  }
}

/** The look of buttons under the platform's own look and feel. */
open class IdeaActionButtonLook : ActionButtonLook()

/** The look of buttons under the Windows 10 look and feel. */
open class Win10ActionButtonLook : ActionButtonLook()
