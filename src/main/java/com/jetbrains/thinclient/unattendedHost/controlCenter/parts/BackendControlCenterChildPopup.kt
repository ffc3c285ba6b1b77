/*
 * Opens the action group registered as "UnattendedHostDropdownGroup" as a popup at the point where
 * the mouse event now being dispatched occurred. The popup takes its data context from the given
 * action event and uses mnemonic selection and the menu label action's place. The clicked
 * component is set as the popup's toggle component.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter.parts

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.util.PopupUtil
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.thinclient.unattendedHost.controlCenter.UnattendedHostMenuLabelAction
import java.awt.Point
import java.awt.event.MouseEvent

object BackendControlCenterChildPopup {
  fun createAndShow(e: AnActionEvent) {
    val group = ActionManager.getInstance().getAction("UnattendedHostDropdownGroup") as ActionGroup
    val popup = JBPopupFactory.getInstance().createActionGroupPopup(
      null, group, e.dataContext,
      JBPopupFactory.ActionSelectionAid.MNEMONICS, true, null, -1, { isAllowedInPopup(it) },
      UnattendedHostMenuLabelAction.ACTION_PLACE
    )
    val trueCurrentEvent = IdeEventQueue.getInstance().getTrueCurrentEvent()
    // If the event being dispatched is not a mouse event, the popup is built but never shown.
    val mouseEvent = (trueCurrentEvent as? MouseEvent) ?: return
    PopupUtil.setPopupToggleComponent(popup, mouseEvent.component)
    popup.show(RelativePoint(mouseEvent.component, Point(mouseEvent.x, mouseEvent.y)))
  }
  /**
   * Every action passes this filter, so the popup lists the whole group.
   */
  private fun isAllowedInPopup(it: AnAction): Boolean {
    return true
  }
}
