/*
 * When a client project session starts, this sets the session's wire transport delay from the
 * saved direct-ping value. If the widget service is disabled, it logs at debug level and stops. If
 * the wire is not a code-with-me wire or has no transport, it logs an error and stops.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter.tab

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigurationWidgetService
import com.intellij.platform.split.connection.controlCenterTab.toTransportDelay
import com.intellij.platform.split.connection.protocol.ICodeWithMeWire
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener

internal class ClientConnectionConfigurationSessionListener : ClientSessionListener {
  companion object {
    private val logger = thisLogger()
  }

  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    val widgetService = service<ConnectionConfigurationWidgetService>()
    if (!widgetService.isEnabled) {
      logger.debug("Connection configuration widget is disabled")
      return
    }

    val protocol = session.appSession.protocol
    // The as? cast and the ?. calls turn a wire of another type, missing transport info or a
    // missing transport into one null value.
    val wire = protocol.wire as? ICodeWithMeWire
    val transport = wire?.transportInfo?.transport
    if (transport == null) {
      logger.error("Failed to get transport from project session")
      return
    }

    val state = service<ClientConnectionConfigurationWidgetStateComponent>().state
    with(transport) {
      // Only the transport delay is applied here. The state's other values are not used by this
      // listener.
      transportDelay = state.delayPingDirect.toTransportDelay()
    }

    logger.debug("Applied connection configuration successfully")
  }
}
