package com.jetbrains.thinclient.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.ui.ExperimentalUI

/**
 * Code With Me main group that runs on the frontend:
 * - Frontend marker sets the remote behaviour
 * - [getActionUpdateThread] is overridden to update on the background thread
 */
@Suppress("TestOnlyProblems")
internal class ThinClientCodeWithMeMainGroup: DefaultActionGroup(), ActionRemoteBehaviorSpecification.Frontend {
  /**
   * Background updates are enough here because update only reads the UI mode flag.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * Hidden, not just disabled, under the new UI; shown only in the classic UI.
   */
  override fun update(e: AnActionEvent) {
    // don't show on new UI
    e.presentation.isEnabledAndVisible = !ExperimentalUI.isNewUI()
  }
}
