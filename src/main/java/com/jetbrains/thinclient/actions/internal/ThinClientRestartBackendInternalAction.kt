/*
 * Asks only the backend to restart over the frontend session's protocol, without a confirmation
 * prompt.
 */
package com.jetbrains.thinclient.actions.internal

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.thinclient.getFrontendAppSessionOrNull
import com.jetbrains.thinclient.pluginsSync.ThinClientPluginSyncProtocolHelper

/**
 * An internal helper action for requesting the backend restart via protocol.
 */
class ThinClientRestartBackendInternalAction : ThinClientProtocolRestartInternalAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // The session can vanish between update and click, so a missing session makes the action a
    // no-op.
    val session = getFrontendAppSessionOrNull() ?: return
    ThinClientPluginSyncProtocolHelper.requestBackendRestart(session.protocol, showConfirmationUi = false)
  }
}
