/*
 * Handles a restart request on the frontend. Guest processes get the standard restart dialog.
 * Other processes ask the backend, over the app session's protocol, to restart. If no application
 * session is found, it logs an error and falls back to the standard dialog.
 */
package com.jetbrains.thinclient.settings

import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.ui.RestartDialog
import com.intellij.util.ui.RestartDialogImpl
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.thinclient.getFrontendAppSessionOrNull
import com.jetbrains.thinclient.pluginsSync.ThinClientPluginSyncProtocolHelper

private val logger = logger<FrontendRestartDialog>()

class FrontendRestartDialog : RestartDialog {
  override fun showRestartRequired() {
    if (FrontendProcessInfo.isGuest()) {
      RestartDialogImpl.showRestartRequired()
      return
    }

    val appSession = getFrontendAppSessionOrNull()
    appSession?.let {
      ThinClientPluginSyncProtocolHelper.requestBackendRestart(appSession.protocol, true)
      return
    }

    logger.error("Failed to get an application session")
    //fallback
    RestartDialogImpl.showRestartRequired()
  }
}
