/*
 * Toggles a global presentation decorator that appends a code to each decorated action's text,
 * showing where that action executes: F for frontend, B for backend, F+B for both. The toggle
 * keeps no state of its own. isSelected reads whether any decorator is installed in
 * ActionPresentationDecorator, and setSelected installs this class's decorator or clears it.
 * getExecutionKind classifies the action again on every text decoration.
 */
package com.jetbrains.rdclient.actions.internal

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionPresentationDecorator
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.project.DumbAwareToggleAction
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.actions.base.BackendActionTrait
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler

class MarkActionTypeAction : DumbAwareToggleAction() {

  /**
   * code is the suffix shown in brackets after the action text.
   */
  enum class ExecutionKind(val code: String) {
    Frontend("F"), Backend("B"), FrontendAndBackend("F+B")
  }

  /**
   * The branches are checked in order, so an EditorAction is judged by its handler before the
   * BackendActionTrait and remote-behavior checks are tried. Anything unrecognised counts as
   * Frontend.
   */
  private fun getExecutionKind(action: AnAction): ExecutionKind {
    return when (action) {
      is EditorAction -> {
        val handler = action.handler
        if (handler is FrontendAsyncEditorActionHandler) {
          // Only FrontendOnly and FrontendFirst map to frontend kinds; every other strategy the
          // backend declares counts as Backend.
          when (handler.backendDeclaredStrategy) {
            ActionCallStrategyKind.FrontendOnly -> ExecutionKind.Frontend
            ActionCallStrategyKind.FrontendFirst -> ExecutionKind.FrontendAndBackend
            else -> ExecutionKind.Backend
          }
        }
        else {
          ExecutionKind.Frontend
        }
      }
      is BackendActionTrait -> ExecutionKind.Backend
      is ActionRemoteBehaviorSpecification -> {
        // Only the two mixed behaviors count as FrontendAndBackend; every other behavior value
        // maps to Frontend here.
        when (ActionRemoteBehaviorSpecification.getActionBehavior(action)) {
          ActionRemoteBehavior.FrontendThenBackend,
          ActionRemoteBehavior.BackendThenFrontend -> ExecutionKind.FrontendAndBackend
          else -> ExecutionKind.Frontend
        }
      }
      else -> ExecutionKind.Frontend
    }
  }

  private val decorator = object: ActionPresentationDecorator() {
    override fun decorateText(action: AnAction, text: String): String {
      // For example, an action titled Rename that has BackendActionTrait is shown as "Rename [B]".
      return "$text [${getExecutionKind(action).code}]"
    }
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun isSelected(e: AnActionEvent): Boolean {
    // Reports selected whenever any decorator is installed, including one that other code set.
    return ActionPresentationDecorator.getInstance() != null
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    ActionPresentationDecorator.setInstance(if (state) decorator else null)
  }
}
