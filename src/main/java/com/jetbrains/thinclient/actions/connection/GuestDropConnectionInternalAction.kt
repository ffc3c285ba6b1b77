/*
 * Forcibly ends the transport under the local client's wire by looking the wire up in the
 * connection storage service. It logs a warning and stops when either the wire or its transport is
 * missing. The function lives in the companion, so the delayed and short-time drop actions reuse
 * it.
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

private val logger = Logger.getInstance(GuestDropConnectionInternalAction::class.java)

class GuestDropConnectionInternalAction : DumbAwareAction() {
  companion object {
    @ApiStatus.Internal
    fun terminateWireTransport() {
      logger.info("(Internal) Drop connection action")

      val wireStorage = ClientConnectionStorageService.instance.wireStorage
      val clientId = ClientId.localId

      // Null means no wire is registered for this client id, so there is nothing to terminate.
      val wireEntry = wireStorage.getWireOrNull(clientId)
      if (wireEntry == null) {
        logger.warn("(Internal) Unable to drop connection because wire does not exist for current client with id: ${clientId.value}")
        return
      }

      val activeTransport = wireEntry.wireInfo.wire.transportInfo
      if (activeTransport == null) {
        logger.warn("(Internal) Unable to drop connection because transport is not defined for wire: ${wireEntry.wireInfo.wire.id}")
        return
      }

      logger.info("(Internal) Force terminate transport: ${activeTransport.name}")
      // Ends the transport only. The storage is not asked to terminate the wire itself, as the
      // drop-wire action does.
      activeTransport.transport.terminateTransport()
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // Evaluated on a background thread, as getActionUpdateThread requests.
    e.presentation.isVisible = application.isInternal && ClientSessionsUtil.getCurrentSession(application).isConnected.value
  }

  override fun actionPerformed(e: AnActionEvent) {
    terminateWireTransport()
  }
}
