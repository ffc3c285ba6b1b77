/*
 * Customization that ignores both the data context and the action id and always chooses the
 * frontend-speculative strategy with a backend check.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rdclient.actions.ActionCallStrategy

/**
 * Used where [ActionCallStrategy.FrontendSpeculativeWithBackendCheck] is needed for a [BackendDelegatingActionCustomization] customization.
 */
internal open class FrontendSpeculativeActionCallStrategyCustomization : BackendDelegatingActionCustomization() {
  override fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy? {
    return ActionCallStrategy.FrontendSpeculativeWithBackendCheck
  }
}
