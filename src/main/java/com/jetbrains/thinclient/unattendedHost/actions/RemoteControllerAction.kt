/*
 * Base action that is enabled and visible only in a controller frontend process. When invoked, it
 * passes its fixed action name and the event to the asynchronous action host of the frontend app
 * session.
 */
package com.jetbrains.thinclient.unattendedHost.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.rdclient.actions.cwm.FrontendAsyncActionHost
import com.jetbrains.rdclient.client.frontendAppSession

open class RemoteControllerAction(private val actionName: String) : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = FrontendProcessInfo.isController()
  }

  override fun actionPerformed(e: AnActionEvent) {
    // If the data context has no frontend app session, the action does nothing.
    val frontendAppSession = e.dataContext.frontendAppSession ?: return
    FrontendAsyncActionHost.getInstance(frontendAppSession).execute(actionName, e)
  }
}
