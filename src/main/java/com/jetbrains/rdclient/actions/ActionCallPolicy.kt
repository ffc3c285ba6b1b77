package com.jetbrains.rdclient.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service

/**
 * Decides where an action runs when neither the data context nor a customization says so.
 * The backend holds the project, so by default every action that the backend may run goes there.
 */
open class ActionCallPolicy {
  /**
   * Open so that a subclass registered as the service can choose per action and context.
   */
  open fun getActionCallStrategy(dataContext: DataContext, actionId: String): ActionCallStrategy = ActionCallStrategy.BackendOnly

  companion object {
    /**
     * An application service, so there is one policy for the whole frontend.
     */
    fun getInstance(): ActionCallPolicy = service()
  }
}
