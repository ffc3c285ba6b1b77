/*
 * Picks the rename handler from frontend handlers and one backend handler. Each query first asks
 * the priority extension point and returns the first handler that claims the rename. Otherwise it
 * takes an ActionCallStrategy and maps it to one of three results: the backend handler, the
 * inherited registry's result, or the inherited result with the backend handler as fallback. The
 * strategy comes from the policy for "Rename"; the two getter queries prefer a strategy preset in
 * the data context.
 */
package com.jetbrains.rdclient.refactorings.ideaInterop

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.refactoring.rename.RenameHandler
import com.intellij.refactoring.rename.RenameHandlerRegistry
import com.jetbrains.rdclient.actions.ActionCallPolicy
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.actions.impl.BackendRenameHandler

class FrontendRenameHandlerRegistry : RenameHandlerRegistry() {
  @Suppress("LightServiceMigrationCode")
  private val backendHandler by lazy { service<BackendRenameHandler>() }

  override fun hasAvailableHandler(dataContext: DataContext): Boolean {
    // Priority handlers override every strategy, so the policy is never consulted when one of them
    // is renaming.
    for (renameHandler in EP_NAME.extensionList) {
      if (renameHandler.isRenaming(dataContext)) {
        return true
      }
    }

    // Ignores any preset strategy. The result is true if the backend is involved and the backend
    // handler fits the context, or if the frontend is involved and the inherited registry finds a
    // handler.
    val actionCallStrategy = ActionCallPolicy.getInstance().getActionCallStrategy(dataContext, "Rename")
    return (actionCallStrategy.isBackendInvolved && backendHandler.isAvailableOnDataContext(dataContext))
           || (actionCallStrategy.isFrontendInvolved && super.hasAvailableHandler(dataContext))
  }

  override fun getRenameHandler(dataContext: DataContext): RenameHandler? {
    for (renameHandler in EP_NAME.extensionList) {
      if (renameHandler.isRenaming(dataContext)) {
        return renameHandler
      }
    }

    val actionCallStrategy = findPredefinedExecutionStrategy(dataContext)
                             ?: ActionCallPolicy.getInstance().getActionCallStrategy(dataContext, "Rename")
    return when (actionCallStrategy) {
      ActionCallStrategy.BackendOnly -> if (backendHandler.isAvailableOnDataContext(dataContext)) backendHandler else null

      // Returned without checking whether it fits the context.
      ActionCallStrategy.BackendFirst -> backendHandler

      // If the inherited registry finds nothing, the backend handler is used only when it fits the
      // context; otherwise the result is null.
      ActionCallStrategy.FrontendFirst -> super.getRenameHandler(dataContext)
                                          ?: if (backendHandler.isAvailableOnDataContext(dataContext)) backendHandler else null

      ActionCallStrategy.FrontendOnly,
      ActionCallStrategy.FrontendSpeculativeWithBackendCheck -> super.getRenameHandler(dataContext)
    }
  }

  override fun getRenameHandlers(dataContext: DataContext): List<RenameHandler?> {
    for (renameHandler in EP_NAME.extensionList) {
      if (renameHandler.isRenaming(dataContext)) {
        return listOf(renameHandler)
      }
    }

    val actionCallStrategy = findPredefinedExecutionStrategy(dataContext)
                             ?: ActionCallPolicy.getInstance().getActionCallStrategy(dataContext, "Rename")
    return when (actionCallStrategy) {
      ActionCallStrategy.BackendOnly -> if (backendHandler.isAvailableOnDataContext(dataContext)) listOf(backendHandler) else listOf()

      ActionCallStrategy.BackendFirst -> listOf(backendHandler)

      // An empty inherited list becomes null so that the same backend fallback applies.
      ActionCallStrategy.FrontendFirst -> super.getRenameHandlers(dataContext).takeIf { handlers -> handlers.isNotEmpty() }
                                          ?: if (backendHandler.isAvailableOnDataContext(dataContext)) listOf(backendHandler) else listOf()

      ActionCallStrategy.FrontendOnly,
      ActionCallStrategy.FrontendSpeculativeWithBackendCheck -> super.getRenameHandlers(dataContext)
    }
  }

  private fun findPredefinedExecutionStrategy(dataContext: DataContext): ActionCallStrategy? {
    return DataManager.getInstance().loadFromDataContext(dataContext, BackendDelegatingAction.predefinedStrategyKey)
  }

  companion object {
    private val EP_NAME = ExtensionPointName<RenameHandler>("com.intellij.rdclient.priorityRenameHandler")
  }
}
