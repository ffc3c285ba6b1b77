package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionWrapper
import com.jetbrains.rd.actions.fromModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive

/**
 * The frontend's action for the backend action of the model, as a control shows it: it updates and
 * runs as that action while the control's [lifetime] lasts, and is hidden once it has ended. An action
 * this side does not know stays hidden.
 */
fun ActionRegistrationModel.toAnAction(lifetime: Lifetime): AnAction {
  // An action unknown on this side gets one shared action that is always hidden and does nothing.
  val action = fromModel(this) ?: return UnknownAction
  return object : AnActionWrapper(action) {
    override fun update(e: AnActionEvent) {
      // The wrapper can outlive the control, so it is hidden rather than updated through the
      // wrapped action once the lifetime ends.
      if (lifetime.isNotAlive) {
        e.presentation.isEnabledAndVisible = false
        return
      }
      super.update(e)
    }
  }
}

private object UnknownAction : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = false
  }

  /**
   * Never enabled by its update, so there is nothing to run.
   */
  override fun actionPerformed(e: AnActionEvent) {}
}
