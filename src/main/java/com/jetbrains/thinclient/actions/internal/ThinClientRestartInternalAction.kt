/*
 * Base class for internal restart actions. They are shown and enabled only when the application
 * runs in internal mode.
 */
package com.jetbrains.thinclient.actions.internal

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.application

/**
 * An internal helper action for restarting
 */
abstract class ThinClientRestartInternalAction : DumbAwareAction() {
  /**
   * The update only reads a flag, so it can run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = application.isInternal
  }
}
