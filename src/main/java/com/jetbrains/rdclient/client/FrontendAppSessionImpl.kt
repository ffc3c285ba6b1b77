/*
 * Wraps one protocol connection as a frontend application session whose client id comes from the
 * protocol's name.
 */
package com.jetbrains.rdclient.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.IPropertyView

/**
 * The application-level session of one connection to a backend.
 */
class FrontendAppSessionImpl(val protocol: IProtocol) : ClientAppSessionImpl(ClientId(protocol.name), ClientKind.FRONTEND) {
  /**
   * Read from the wire on each access, so it tracks the connection's current state.
   */
  val isConnected: IPropertyView<Boolean>
    get() = protocol.wire.connected

  override fun toString() = "FrontendAppSession(${protocol.name})"
}
