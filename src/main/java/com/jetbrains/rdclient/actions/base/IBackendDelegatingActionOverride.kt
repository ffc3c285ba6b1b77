/*
 * Describes an action override that stands in for a backend-backed action and reuses the
 * policy-based update from FrontendActionUpdateTrait.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionIdProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.OverridingAction

interface IBackendDelegatingActionOverride : FrontendActionUpdateTrait, ActionIdProvider, OverridingAction {
  /**
   * The backend backed action id.
   */
  val frontendActionId: String

  /**
   * The optional local [AnAction] implementation.
   */
  val frontendAction: AnAction?
    get() = null

  /**
   * Reports the backend-backed id as this action's id to the statistics id provider.
   */
  override fun getId(): String {
    return frontendActionId
  }
}
