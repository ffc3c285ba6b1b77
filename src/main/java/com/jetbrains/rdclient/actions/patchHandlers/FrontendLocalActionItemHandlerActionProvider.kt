/*
 * Application-level service that resolves local action ids through ActionManager and throws when
 * an id is not registered, instead of returning null.
 */
package com.jetbrains.rdclient.actions.patchHandlers

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.service
import com.intellij.util.application

open class FrontendLocalActionItemHandlerActionProvider {
  companion object {
    fun getInstance(): FrontendLocalActionItemHandlerActionProvider = application.service()
  }
  
  /**
   * The IllegalStateException names the missing id, so callers never receive null.
   */
  fun findById(actionId: String): AnAction = ActionManager.getInstance().getAction(actionId)
                                             ?: throw IllegalStateException("Cannot find local action $actionId")
}
