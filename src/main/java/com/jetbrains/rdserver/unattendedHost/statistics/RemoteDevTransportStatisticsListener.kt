/*
 * Forwards wire transport connect and disconnect events to the lifecycle statistics logger,
 * tagging each one with the client id and the transport type's statistics value. Like the session
 * listener, it only applies on a remote-dev host.
 */
package com.jetbrains.rdserver.unattendedHost.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.AppMode
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.platform.split.connection.protocol.transport.WireTransportListener
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger

class RemoteDevTransportStatisticsListener : WireTransportListener {
  init {
    if (!AppMode.isRemoteDevHost()) {
      throw ExtensionNotApplicableException.create()
    }
  }

  override fun transportConnected(
    clientId: ClientId,
    transport: TransportInfo,
  ) {
    // The transport type comes straight from the event's TransportInfo, so no Unknown fallback is
    // applied here.
    CodeWithMeLifecycleLogger.onTransportConnected(null, clientId, transport.transportType.toFusValue())
  }

  override fun transportDisconnected(
    clientId: ClientId,
    transport: TransportInfo,
  ) {
    CodeWithMeLifecycleLogger.onTransportDisconnected(null, clientId, transport.transportType.toFusValue())
  }
}
