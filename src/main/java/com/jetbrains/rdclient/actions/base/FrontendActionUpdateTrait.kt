package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rdclient.actions.ActionCallPolicy
import java.awt.event.InputEvent

interface FrontendActionUpdateTrait {
  /**
   * The payload logic that indicates if actions should be updated remotely or locally.
   *
   * @return true if remote update is necessary.
   */
  fun frontendUpdate(frontendActionId: String,
                     dataContext: DataContext,
                     presentation: Presentation?,
                     place: String,
                     inputEvent: InputEvent? = null): Boolean {
    // The decision comes only from the action call policy; presentation, place and inputEvent are
    // accepted but do not affect the result.
    val callPolicy = ActionCallPolicy.getInstance()
    val strategy = callPolicy.getActionCallStrategy(dataContext, frontendActionId)
    // A strategy that involves the backend in any way counts as a remote update, even if the
    // frontend also runs.
    return strategy.isBackendInvolved
  }
}
