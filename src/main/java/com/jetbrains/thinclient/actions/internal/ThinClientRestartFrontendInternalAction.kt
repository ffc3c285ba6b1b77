package com.jetbrains.thinclient.actions.internal

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.thinclient.pluginsSync.ThinClientPluginSyncProtocolHelper

/**
 * An internal helper action for requesting the frontend restart.
 */
class ThinClientRestartFrontendInternalAction : ThinClientRestartInternalAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // No protocol is needed for the frontend alone, so this class extends the base action and
    // stays available without a session.
    ThinClientPluginSyncProtocolHelper.requestFrontendRestart(showConfirmationUi = false)
  }
}
