/*
 * Installs the backend-provided toolbar, tab and gear actions on the tool window once frontend
 * action registration has finished. Each action list is viewed for the tool window lifetime, and
 * each new value replaces the whole set. Actions are converted with that value's own lifetime, so
 * they end when the list is replaced.
 */
package com.jetbrains.thinclient.toolWindow

import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.jetbrains.rd.ui.bindable.views.toAnAction
import com.jetbrains.rdclient.actions.cwm.FrontendActionsRegistrationHost

suspend fun FrontendGenericToolWindowFactory.setUpToolWindow(toolWindow: ToolWindow) {
  // Action conversion waits until the initial registration is complete.
  FrontendActionsRegistrationHost.getInstance().waitForInitialRegistration()

  // headerToolbar and titleActions both call setTitleActions, so whichever list changes last sets
  // the title actions.
  toolWindowModel.headerToolbar.view(toolwindowLifetime) { controlLifetime, beActions ->
    toolWindow.setTitleActions(beActions.map { it.toAnAction(controlLifetime) })
  }
  toolWindowModel.headerToolbarWest.view(toolwindowLifetime) { controlLifetime, beActions ->
    (toolWindow as ToolWindowEx).setTabActions(*beActions.map { it.toAnAction(controlLifetime) }.toTypedArray())
  }
  // The tool window with id "Problems View" never gets backend gear actions.
  if (toolWindow.id != "Problems View") {
    toolWindowModel.additionalGearActions.view(toolwindowLifetime) { controlLifetime, beActions ->
      (toolWindow as ToolWindowEx).setAdditionalGearActions(DefaultActionGroup(*beActions.map { it.toAnAction(controlLifetime) }.toTypedArray()))
    }
  }
  toolWindowModel.titleActions.view(toolwindowLifetime) { controlLifetime, beActions ->
    toolWindow.setTitleActions(beActions.map { it.toAnAction(controlLifetime) }.toList())
  }
}
