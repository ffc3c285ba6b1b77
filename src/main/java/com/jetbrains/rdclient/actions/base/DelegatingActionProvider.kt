/*
 * Creates frontend actions that stand in for backend ones and maps such actions back to their
 * backend ids; model-based registration is handed to the frontend registration host.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.actions.DelegatingIdProvider
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ui.bindable.views.BackendShortcutSpecificWrapper
import com.jetbrains.rdclient.actions.cwm.FrontendActionsRegistrationHost

class DelegatingActionProvider : ActionProvider, DelegatingIdProvider {

  /**
   * Returns a new BackendAction on every call and ignores actionEvent.
   */
  override fun getAction(backendActionId: String, actionEvent: AnActionEvent?): AnAction = BackendAction(backendActionId)

  override fun getAction(model: ActionRegistrationModel): AnAction? = FrontendActionsRegistrationHost.getInstance().processRegistration(model)

  /**
   * Returns null for any action that is not one of the backend-delegating types.
   */
  override fun getId(action: AnAction): String? {
    return when {
      action is BackendToggleAction -> action.backendActionId
      action is BackendActionGroup -> action.backendActionId
      action is BackendAction -> action.backendActionId
      // Recurses into the wrapped delegate, so wrappers nested inside wrappers are unwrapped until
      // a known type or null is reached.
      action is BackendShortcutSpecificWrapper -> getId(action.delegate)
      else -> null
    }
  }
}
