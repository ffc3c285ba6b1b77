package com.jetbrains.thinclient.pluginsSync

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.codeWithMeUnattendedHostControlModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.platform.util.applicationEx
import com.jetbrains.thinclient.comms.ClientRestartHandler

private val RESTART_HANDLER_EP_NAME = ExtensionPointName<ClientRestartHandler>("com.intellij.thinClient.clientRestartHandler")

fun restartBackend(protocol: IProtocol, clientType: ClientRestartType) {
  fun askBackendToRestart() {
    val model = protocol.codeWithMeUnattendedHostControlModel
    model.backendShouldRestart.fire(0)
  }

  when (clientType) {
    // The client is left running; only the backend is told to restart.
    ClientRestartType.DO_NOT_RESTART -> askBackendToRestart()
    ClientRestartType.RESTART_IF_CAN -> {
      for (handler in RESTART_HANDLER_EP_NAME.extensionList) {
        // Each handler gets the backend request as a callback; the first one reporting a restart
        // ends the search.
        val restarted = handler.restartClient(::askBackendToRestart)
        if (restarted) {
          return
        }
      }
      // fallback
      askBackendToRestart()
    }
    ClientRestartType.RESTART_OR_EXIT -> {
      for (handler in RESTART_HANDLER_EP_NAME.extensionList) {
        val restarted = handler.restartClient(::askBackendToRestart)
        if (restarted) return
      }
      // fallback
      askBackendToRestart()
      // regardless of what happened to the backend (restarted or exited), just close the whole application
      application.invokeLater { applicationEx.exit(/*force =*/true, /*exitConfirmed =*/true, /*restart =*/false) }
    }
  }
}
