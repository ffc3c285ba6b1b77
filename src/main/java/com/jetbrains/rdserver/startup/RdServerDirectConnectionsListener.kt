package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.protocol.CodeWithMeWire
import com.intellij.platform.split.connection.protocol.transport.WireTransportListener
import com.intellij.platform.split.connection.protocol.transport.creator.Transport
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo
import com.jetbrains.rd.framework.ClientConnection
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.connection.ClientAcceptState
import java.net.InetAddress
import java.util.UUID

/**
 * Listens for clients that join the host directly, by a link to its address. Each client shows the
 * credentials of its link, "token" or "token:password", and the connection manager decides whether
 * it is let in; a client turned away is disconnected.
 */
@Service(Service.Level.APP)
class RdServerDirectConnectionsListener {
  /**
   * Listens at the address (the loopback address when none is given) and port while the lifetime
   * lasts; returns where it listens.
   */
  fun startListener(lifetime: Lifetime, connectionManager: RdServerConnectionManager, address: InetAddress?, port: RdServerPort): Pair<InetAddress, Int> {
    val listeningAddress = address ?: InetAddress.getLoopbackAddress()
    val server = Protocol("Host at ${listeningAddress.hostAddress}:${port.value}", lifetime.createNested(), EdtScheduler)
    // The subscription ends with the lifetime, so no client is admitted after it.
    server.clientConnected.advise(lifetime) { admit(connectionManager, it) }
    Protocol.listen("${listeningAddress.hostAddress}:${port.value}", server)
    return listeningAddress to port.value
  }

  private fun admit(connectionManager: RdServerConnectionManager, connection: ClientConnection) = AppMode.runAsRemoteDevHost {
    val protocol = connection.protocol
    // The client id comes from the protocol's name, so the same name always gives the same id.
    val clientId = ClientId(protocol.name)
    val transport = TransportInfo(Transport(connection::close), TransportType.Direct)
    val wire = CodeWithMeWire(UUID.randomUUID().toString(), clientId, transport, protocol.wire)
    // "abc:pw" gives the token "abc"; with no colon, the whole string is the token.
    val token = connection.credentials?.substringBefore(':')
    // "abc:pw" gives "pw"; "abc" or "abc:" give null, so an empty password counts as none.
    val password = connection.credentials?.substringAfter(':', "")?.ifEmpty { null }
    // No session id is passed, so isSessionAccepted decides on null for direct connections.
    val state = connectionManager.acceptClient(null, SecureClientData(clientId, protocol.name, token), wire, protocol, password)
    if (state != ClientAcceptState.Accepted) {
      // Anything but Accepted, Password included, closes the connection.
      connection.close()
      return@runAsRemoteDevHost
    }
    val transportListeners = ApplicationManager.getApplication().messageBus.syncPublisher(WireTransportListener.TOPIC)
    // Transport listeners hear only of clients let in.
    transportListeners.transportConnected(clientId, transport)
    // Runs later, outside the host-mode block, so it enters host mode again.
    protocol.lifetime.onTermination { AppMode.runAsRemoteDevHost { transportListeners.transportDisconnected(clientId, transport) } }
  }

  companion object {
    val instance: RdServerDirectConnectionsListener
      get() = service()
  }
}
