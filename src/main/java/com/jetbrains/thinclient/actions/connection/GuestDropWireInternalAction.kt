/*
 * Asks the connection storage service to terminate the local client's wire outright, rather than
 * only its transport. The action shows only in internal mode while the current session is
 * connected.
 */
package com.jetbrains.thinclient.actions.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.frontend.split.connection.ClientConnectionStorageService
import com.intellij.util.application
import com.jetbrains.rdclient.client.isConnected
import org.jetbrains.annotations.ApiStatus

private val logger: Logger = Logger.getInstance(GuestDropWireInternalAction::class.java)

class GuestDropWireInternalAction : DumbAwareAction() {
  companion object {
    @ApiStatus.Internal
    fun terminateWire() {
      logger.info("(Internal) Drop Wire action")

      val wireStorage = ClientConnectionStorageService.instance.wireStorage
      val clientId = ClientId.localId

      logger.info("(Internal) Terminate existing wire to force old reconnection flow")
      // Keyed by the local ClientId, the same id the transport drop uses for its lookup.
      wireStorage.terminateWire(clientId)
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // Both conditions are rechecked on each update, so the action hides as soon as the session
    // reports it is disconnected.
    e.presentation.isVisible = application.isInternal && ClientSessionsUtil.getCurrentSession(application).isConnected.value
  }

  override fun actionPerformed(e: AnActionEvent) {
    terminateWire()
  }
}
