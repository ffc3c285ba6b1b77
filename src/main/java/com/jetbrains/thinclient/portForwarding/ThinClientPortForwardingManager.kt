/*
 * A per-session frontend service that sets up local sockets for forwarded ports and reports which
 * local port a backend port was mapped to. Direct forwarding starts a ServerSocketWrapper and
 * records it in directPortsMap under the port number, bound to that port's lifetime;
 * getPortMapping and getRdPortWrapper read from that map. Reverse forwarding only creates a
 * SocketWrapperForPort bound to the lifetime and keeps no reference to it here. A registry flag
 * says whether reverse-forwarded ports are stored, and listeners on that flag live as long as the
 * session.
 */
package com.jetbrains.thinclient.portForwarding

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.jetbrains.codeWithMe.model.RdExposedPort
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.SocketWrapperForPort
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.getValueOrThrow
import com.jetbrains.rdclient.client.protocol
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

class ThinClientPortForwardingManager(private val session: ClientAppSession) {

  /**
   * Filled through addUnique with the port lifetime, so each entry is tied to the lifetime of its
   * forwarded port.
   */
  private val directPortsMap = HashMap<Int, ServerSocketWrapper>()

  @ApiStatus.Internal
  val portForwardingEnabled: Property<Boolean> = Property(false)


  companion object {
    // Throws an error for a local session or when no service instance is found, instead of
    // returning null.
    fun getInstance(session: ClientAppSession): ThinClientPortForwardingManager = (session.takeIf { !it.isLocal }?.service<ThinClientPortForwardingManager>()
                                                                                   ?: error("Unable to find a service instance from a session: ${session.name}"))

    private const val PORT_FORWARDING_STORE_REVERSE_ENABLED_KEY = "rdct.portForwarding.store.reverse.enabled"
    private val logger: Logger = thisLogger()
  }

  fun getStoreReverseEnabled(): Boolean {
    val enabled = Registry.get(PORT_FORWARDING_STORE_REVERSE_ENABLED_KEY).asBoolean()
    logger.debug { "Store reverse forwarded ports enabled: $enabled" }
    return enabled
  }

  @TestOnly
  fun ports(): ViewableList<RdForwardedPort> = ViewableList(session.protocol.portForwardingModel.ports)

  @TestOnly
  fun exposedPorts(): ViewableList<RdExposedPort> = ViewableList(session.protocol.portForwardingModel.exposedPorts)

  fun getRdPortWrapper(hostPort: Int): ServerSocketWrapper? = directPortsMap[hostPort]

  fun initDirectForwarding(portLifetime: Lifetime, id: String, rdPort: RdForwardedPort) {
    val rdPortWrapper = ServerSocketWrapper(portLifetime, rdPort, id)
    // The wrapper is started before it is put in the map, so lookups only see sockets that were
    // already started.
    rdPortWrapper.start()
    directPortsMap.addUnique(portLifetime, rdPort.portNumber, rdPortWrapper)
  }

  fun initReversedForwarding(portLifetime: Lifetime, rdPort: RdForwardedPort) {
    SocketWrapperForPort(portLifetime, rdPort)
  }

  /**
   * Returns the local frontend port for a backend port, or null when no direct wrapper exists or
   * its socket is not LISTENING. For example, backend port 8080 forwarded to a local socket
   * listening on 51234 returns 51234.
   */
  fun getPortMapping(hostPort: Int): Int? {
    val frontendSocket = directPortsMap[hostPort]
    if (frontendSocket == null) {
      logger.info("Unable to find frontend socket for backend port: <$hostPort>")
      return null
    } else if (logger.isTraceEnabled) {
      logger.trace("Found frontend socket for backend port: <$hostPort>")
    }
    // getValueOrThrow throws if the port-state property has no value yet.
    val frontendSocketState = frontendSocket.rdPort.rdPortState.getValueOrThrow()

    // Expected socket state is LISTENING to map to frontend port
    if (frontendSocketState.socketState != SocketState.LISTENING) {
      logger.info("Frontend socket is found. Unexpected state. Expected <${SocketState.LISTENING::class.java.simpleName}>, but got: <$frontendSocketState>")
      return null
    }
    // The non-null assertion relies on a LISTENING state always having a socket address.
    return frontendSocketState.socketAddress!!.port
  }

  /**
   * The session is cast to Disposable and passed as the listener's parent, so the listener is
   * removed when the session is disposed; the cast fails if the session is not Disposable.
   */
  fun addPortForwardingRegistryChangeListener(action: (RegistryValue) -> Unit) {
    Registry.get(PORT_FORWARDING_STORE_REVERSE_ENABLED_KEY).addListener(object : RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        logger.info("Port Forwarding registry value has been changed. Enabled: ${value.asBoolean()}")
        action.invoke(value)
      }
    }, session as Disposable)
  }
}
