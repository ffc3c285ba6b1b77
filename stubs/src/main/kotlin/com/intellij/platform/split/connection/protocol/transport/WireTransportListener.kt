// Stand-in for the split-mode connection's listener of transports: told on the host when a client's
// wire gets a transport and when it loses it.
package com.intellij.platform.split.connection.protocol.transport

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo
import com.intellij.util.messages.Topic

interface WireTransportListener {
  fun transportConnected(clientId: ClientId, transport: TransportInfo) {}

  fun transportDisconnected(clientId: ClientId, transport: TransportInfo) {}

  companion object {
    @JvmField
    val TOPIC: Topic<WireTransportListener> = Topic(WireTransportListener::class.java)
  }
}
