package com.jetbrains.rdclient.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar

/**
 * Puts the new action under the id in place of the registered one, keeping the old action's text
 * and description; with nothing registered under the id, the new action is registered as it is.
 */
fun replaceActionCopyPresentation(actionId: String, newAction: AnAction, actionRegistrar: ActionRuntimeRegistrar) {
  // A stub counts as registered, so its text and description are kept too.
  val oldAction = actionRegistrar.getActionOrStub(actionId)
  if (oldAction == null) {
    actionRegistrar.registerAction(actionId, newAction)
    return
  }
  // The presentation is copied before the replacement, so the new action is never registered
  // without it.
  newAction.copyFrom(oldAction)
  actionRegistrar.replaceAction(actionId, newAction)
}
