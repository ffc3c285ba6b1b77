package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.util.concurrency.annotations.RequiresEdt

/**
 * If you would like to execute a frontend-owned action while relying on the backend first,
 * you can use this service component. Here is an example of usage in a frontend-side action:
 * ```
 * override fun getActionUpdateThread(): ActionUpdateThread {
 *   return ActionUpdateThread.EDT
 * }
 *
 * override fun beforeActionPerformedUnderClientId(anActionEvent: AnActionEvent) {
 *   FrontendActionsFacade.getInstance(anActionEvent.frontendAppSession).backendActionPerformed("Solution.IJ.Find.RunSingleInputPSIPattern", anActionEvent)
 * }
 * ```
 */
interface FrontendActionsFacade {
  /**
   * Hands the event to the session's async action host, so it must be called on the EDT.
   */
  @RequiresEdt
  fun backendActionPerformed(frontendActionId: String, event: AnActionEvent)

  /**
   * Execute frontend action when there is a strict guarantee it won't be performed redundantly.
   *
   * Outside of the frontend-only contexts, it is generally impossible to assure such a guarantee.
   *
   * Most editor handlers (like `EnterAction`) are one of such cases.
   */
  @RequiresEdt
  fun executeBackendFirst(frontendActionId: String, actionEvent: AnActionEvent)

  /**
   * Executes frontend action when there is a significant risk of redundant performing (because of speculative rd)
   * or other unforeseen issues. Consider using [executeBackendFirst] if this is a problem.
   */
  fun executeSpeculative(frontendActionId: String, frontendAction: AnAction, actionEvent: AnActionEvent) {
    // Default runs the local action straight away with no backend coordination, so a speculative
    // run may be repeated.
    frontendAction.actionPerformed(actionEvent)
  }

  /**
   * Implementations are per client session, not application-wide; pass the session that owns the
   * event.
   */
  companion object {
    fun getInstance(session: ClientAppSession): FrontendActionsFacade {
      // Throws or fails if the session registers no facade service.
      return session.service<FrontendActionsFacade>()
    }
  }
}
