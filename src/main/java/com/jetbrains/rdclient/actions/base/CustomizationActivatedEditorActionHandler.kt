/*
 * Adds gating to a frontend editor action handler: it is available only when the customization
 * registry flag is on and a matching customization approves the update.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import java.awt.event.InputEvent

open class CustomizationActivatedEditorActionHandler(actionId: String, baseHandler: EditorActionHandler) :
  FrontendEditorActionHandler(actionId, baseHandler) {

  override fun frontendUpdate(
    frontendActionId: String,
    dataContext: DataContext,
    presentation: Presentation?,
    place: String,
    inputEvent: InputEvent?
  ): Boolean {
    // With the flag off, the handler reports unavailable without looking anything up.
    if (!EditorActionHandlersCustomization.instance.isEnabled) return false

    val customization = findCustomization(dataContext, frontendActionId)
    // If no customization is found for this action id, the result is false.
    return customization?.frontendUpdate(frontendActionId, dataContext, presentation, place, inputEvent) ?: false
  }

}
