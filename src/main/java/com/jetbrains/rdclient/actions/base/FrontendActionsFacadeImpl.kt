/*
 * Implements the per-session facade by passing each of its three calls through to the
 * FrontendAsyncActionHost looked up for the session given at construction. The host is fetched
 * again on every call rather than kept in a field.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rdclient.actions.cwm.FrontendAsyncActionHost

internal open class FrontendActionsFacadeImpl(val session: ClientAppSession) : FrontendActionsFacade {
  @RequiresEdt
  override fun backendActionPerformed(frontendActionId: String, event: AnActionEvent) {
    FrontendAsyncActionHost.getInstance(session).execute(frontendActionId, event)
  }

  @RequiresEdt
  override fun executeBackendFirst(frontendActionId: String, actionEvent: AnActionEvent) {
    FrontendAsyncActionHost.getInstance(session).executeBackendFirst(frontendActionId, actionEvent)
  }

  /**
   * Overrides the interface default, which would call actionPerformed on the frontend action
   * directly, so speculative runs also go through the host.
   */
  override fun executeSpeculative(frontendActionId: String, frontendAction: AnAction, actionEvent: AnActionEvent) {
    FrontendAsyncActionHost.getInstance(session).executeSpeculative(frontendActionId, frontendAction, actionEvent)
  }
}
