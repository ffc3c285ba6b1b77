package com.intellij.platform.frontend.split.connection.state

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import java.net.URI
import java.util.concurrent.atomic.AtomicReference

/**
 * The state of this client's connection: connecting to a link, connected, or ended with a code.
 */
@Service(Service.Level.APP)
class ClientConnectionStateService {
  /**
   * Null until a connection is started.
   */
  val state: AtomicReference<ConnectionStateKind?> = AtomicReference(null)

  companion object {
    fun getInstance(): ClientConnectionStateService = service()

    // Each setter replaces the state outright, without looking at the previous one, so the last
    // call wins. A terminal state can be followed by Connecting again.
    fun initStateByUri(uri: URI) {
      getInstance().state.set(ConnectionStateKind.Connecting(uri))
    }

    fun setConnected() {
      getInstance().state.set(ConnectionStateKind.Connected)
    }

    // In the connect flow the code is a ConnectionCode value, and the message may be null.
    fun setTerminalState(code: Int, message: String? = null) {
      getInstance().state.set(ConnectionStateKind.Terminated(code, message))
    }
  }
}
