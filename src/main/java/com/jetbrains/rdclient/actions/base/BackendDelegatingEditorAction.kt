/*
 * Makes a backend-delegating action available only when the data context holds an editor; all
 * other availability logic comes from the parent update.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import java.awt.event.InputEvent

open class BackendDelegatingEditorAction(frontendActionId: String, frontendAction: AnAction?,
                                         dumbAware: Boolean,
                                         isIgnoredByHints: Boolean
) : BackendDelegatingAction(
  frontendActionId,
  frontendAction,
  dumbAware = dumbAware,
  isIgnoredByHints = isIgnoredByHints
) {

  override fun frontendUpdate(
    frontendActionId: String,
    dataContext: DataContext,
    presentation: Presentation?,
    place: String,
    inputEvent: InputEvent?
  ): Boolean {
    // The parent check runs first and short-circuits, so a false result there skips the editor
    // lookup; a true parent result with no editor still gives false.
    return super.frontendUpdate(frontendActionId, dataContext, presentation, place, inputEvent) &&
           dataContext.getData(PlatformDataKeys.EDITOR) != null
  }
}
