/*
 * Wraps an editor action handler so each execution is sent either to the backend or to the wrapped
 * local handler. Both isEnabledForCaret and doExecute rely on backendIsEnabledForCaret. That check
 * needs the global customization switch to be on and a text control id on the editor. It then
 * defers to a per-action customization, or to the default call policy.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.jetbrains.rdclient.client.frontendAppSession
import com.jetbrains.rdclient.patches.engine

open class FrontendEditorActionHandler(
  val frontendId: String,
  val baseHandler: EditorActionHandler
) : EditorActionHandler(), FrontendEditorActionUpdateTrait, FrontendActionUpdateTrait {

  protected override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
    val res = backendIsEnabledForCaret(editor, caret, dataContext)
    // The action counts as enabled when either side accepts it, so the wrapped handler can still
    // enable it when the backend declines.
    return res || baseHandler.isEnabled(editor, caret, dataContext)
  }

  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    // An active patch on the session's engine forces the local path, even when the backend would
    // accept the call.
    val ret = backendIsEnabledForCaret(editor, caret, dataContext) && !hasActivePatch(dataContext)
    if (ret) {
      logger.debug { "Executing backend editor handler '$frontendId'" }
      // The event has no presentation and uses "unknown" as its place, which is the same place
      // string the update check receives.
      val event = AnActionEvent.createFromDataContext("unknown", null, dataContext)
      backendActionPerformed(frontendId, event)
    }
    else {
      logger.debug { "Executing frontend editor base handler '$frontendId'" }
      executeOnFrontend(editor, caret, dataContext)
    }
  }

  private fun hasActivePatch(dataContext: DataContext): Boolean {
    val session = dataContext.frontendAppSession ?: return false
    return session.engine?.hasActivePatch ?: false
  }

  protected open fun executeOnFrontend(editor: Editor, caret: Caret?, dataContext: DataContext?) {
    baseHandler.execute(editor, caret, dataContext)
  }

  override fun backendIsEnabledForCaret(editor: Editor, caret: Caret?, dataContext: DataContext): Boolean {
    if (!EditorActionHandlersCustomization.instance.isEnabled) return false
    if (!super<FrontendEditorActionUpdateTrait>.backendIsEnabledForCaret(editor, caret, dataContext)) return false
    // A customization found for this id decides first. Only when none is found does the default
    // policy check from FrontendActionUpdateTrait run.
    return findCustomization(dataContext, frontendId)?.frontendUpdate(frontendId, dataContext, null, "unknown") ?:
           super<FrontendActionUpdateTrait>.frontendUpdate(frontendId, dataContext, null, "unknown", null)
  }

  companion object {
    @JvmStatic
    protected val logger = logger<FrontendEditorActionHandler>()
  }
}
