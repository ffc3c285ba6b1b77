/*
 * Forwards a toggle action to the backend: setting the toggle state records it on the template
 * presentation and on the event presentation, then performs the backend-delegating action.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.OverridingAction
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.project.DumbAwareToggleAction
import com.jetbrains.rd.actions.SET_TOGGLE_ACTION_STATE_KEY

class BackendToggleAction(
  val backendActionId: String,
  override val frontendAction: AnAction?
) : DumbAwareToggleAction(), IBackendDelegatingActionOverride, OverridingAction, BackendActionTrait {

  /**
   * The frontend id is the same string as the backend id.
   */
  override val frontendActionId: String = backendActionId

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  /**
   * Any call throws, with the class name and backend id in the message.
   */
  override fun update(e: AnActionEvent) {
    val clazzName = this::class.java.name
    throw UnsupportedOperationException("$clazzName#update ($backendActionId)")
  }

  override fun isSelected(e: AnActionEvent): Boolean {
    val clazzName = this::class.java.name
    throw UnsupportedOperationException("$clazzName#isSelected ($backendActionId)")
  }

  /**
   * The requested state is put on the presentation before actionPerformed so the delegated call
   * can read it, and the finally block clears it even if that call throws, so it does not linger
   * on the presentation.
   */
  override fun setSelected(e: AnActionEvent, state: Boolean) {
    Toggleable.setSelected(templatePresentation, state)
    e.presentation.putClientProperty(SET_TOGGLE_ACTION_STATE_KEY, state)
    try {
      actionPerformed(e)
    } finally {
      e.presentation.putClientProperty(SET_TOGGLE_ACTION_STATE_KEY, null)
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    performBackendDelegatingAction(e)
  }
}
