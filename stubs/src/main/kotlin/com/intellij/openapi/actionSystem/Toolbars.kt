// Stand-in for the host platform's toolbars: a toolbar shows the actions of a group as buttons (or
// as the action's own component) in a panel.
package com.intellij.openapi.actionSystem

import javax.swing.JComponent

interface ActionToolbar {
  val component: JComponent

  /** The component whose data context the toolbar's actions see. */
  var targetComponent: JComponent?
}

/** The states a button of an action is drawn in. */
interface ActionButtonComponent {
  companion object {
    const val NORMAL = 0
    const val POPPED = 1
    const val PUSHED = -1
  }
}
