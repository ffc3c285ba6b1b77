/*
 * Asks the backend and frontend to restart over the frontend session's protocol without a
 * confirmation prompt. The base class enables it only in internal mode with a session.
 */
package com.jetbrains.thinclient.actions.internal

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.thinclient.getFrontendAppSessionOrNull
import com.jetbrains.thinclient.pluginsSync.ThinClientPluginSyncProtocolHelper

/**
 * An internal helper action for requesting the backend and frontend restart via protocol.
 */
class ThinClientRestartBackendAndFrontendInternalAction : ThinClientProtocolRestartInternalAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // If the session is gone by the time of the click, the action does nothing.
    val session = getFrontendAppSessionOrNull() ?: return
    ThinClientPluginSyncProtocolHelper.requestBackendAndFrontendRestart(session.protocol, showConfirmationUi = false)
  }
}
