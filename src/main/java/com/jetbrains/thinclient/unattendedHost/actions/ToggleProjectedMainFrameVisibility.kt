/*
 * Menu action that shows or hides the projected main window through LuxClientService. It is hidden
 * outside a controller process. Its text comes from a bundle message whose argument reflects
 * whether the main window is currently showing. An icon is added only when the action appears in
 * the unattended host menu place.
 */
package com.jetbrains.thinclient.unattendedHost.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.lux.LuxClientService
import com.jetbrains.thinclient.unattendedHost.controlCenter.UnattendedHostMenuLabelAction

internal class ToggleProjectedMainFrameVisibility : AnAction(), DumbAware {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    if (!FrontendProcessInfo.isController()) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    // The message gets 1 when the main window is showing and 0 otherwise, so one key can give
    // different text for each state.
    e.presentation.text = PlatformFrontendSplitBundle.message(
      "action.ToggleProjectedMainFrameVisibility",
      if (LuxClientService.instance.isMainWindowShowing()) 1 else 0
    )

    if (e.place == UnattendedHostMenuLabelAction.ACTION_PLACE) {
      // The icon is set on a clone and then copied back, so only this menu place shows it.
      e.presentation.copyFrom(e.presentation.clone().apply { icon = AllIcons.Actions.MoveToWindow })
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    LuxClientService.instance.toggleShowMainWindow()
  }
}
