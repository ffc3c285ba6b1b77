package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdaterInterceptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.cwm.FrontendPresentationDecorator

class FrontendActionUpdateInterceptor : ActionUpdaterInterceptor {

  companion object {
    // Keys and merge function used when combining children of action groups
    private fun runUpdateSessionKey(it: AnAction): String = getIdForMerge0(it)
    private fun groupChildrenKey(it: AnAction): String = getIdForMerge(it)
    /**
     * Two groups with the same merge key become one MergingGroup wrapping both, so neither group's
     * children are dropped.
     */
    private fun groupChildrenMerge(a: ActionGroup, b: ActionGroup): ActionGroup = MergingGroup(a, b)
  }

  /**
   * Only the strategy is required; skipping fast actions and backend fallback stay off unless set.
   */
  private data class StrategyInfo(
    val strategy: ActionCallStrategy,
    val skipAllFastActions: Boolean = false,
    val fallbackToBackendIsAvailable: Boolean = false,
  )

  private fun doDecorate(backendId: String, action: AnAction, event: AnActionEvent) {
    /**
     * Generic decoration runs first; the backend-id decoration then applies to the same event.
     */
    FrontendPresentationDecorator.decorate(action, event)
    FrontendPresentationDecorator.decorate(backendId, action, event)
  }
}
