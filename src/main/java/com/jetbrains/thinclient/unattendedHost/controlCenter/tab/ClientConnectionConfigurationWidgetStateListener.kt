/*
 * Responds to the widget's on/off toggle for one project. It first sets whether
 * ClientConnectionConfiguration accepts overridden values. Then it looks for the wire of the
 * project's current client session. If one is found, it switches that transport's connection proxy
 * and, when enabling, copies the ping delay from the stored widget state onto the transport.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter.tab

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.connection.ClientConnectionStorageService
import com.intellij.platform.frontend.split.connection.config.ClientConnectionConfiguration
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigurationWidgetInternalListener
import com.intellij.platform.split.connection.controlCenterTab.toTransportDelay
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo

class ClientConnectionConfigurationWidgetStateListener(private val project: Project) : ConnectionConfigurationWidgetInternalListener {

  /**
   * The override flag is set before the transport lookup, so it changes even when the lookup fails
   * and the method returns early.
   */
  override fun onStateChanged(state: Boolean) {
    allowOverrideConnectionConfiguration(state)

    // Without a wire for the session, only a debug line is logged and the proxy and delay stay
    // untouched.
    val transport = getActiveTransport() ?: run {
      logger.debug { "Updated to handle update for connection widget state in client listener." +
                     " Transport is not defined." }
      return
    }

    enableConnectionProxy(transport, state)
    setTransportDelay(transport, state)
  }


  private fun allowOverrideConnectionConfiguration(it:Boolean): Unit =
    ClientConnectionConfiguration.allowOverrideValues(it)


  /**
   * The chain after getWireOrNull is null-safe, so a missing wire, wireInfo or wire gives null.
   */
  private fun getActiveTransport(): TransportInfo? = ClientConnectionStorageService.instance.wireStorage
    .getWireOrNull(ClientSessionsUtil.getCurrentSession(project).clientId)?.wireInfo?.wire?.transportInfo


  private fun enableConnectionProxy(
    transport: TransportInfo,
    state: Boolean,
  ) {
    transport.transport.enableConnectionProxy(state)
  }

  private fun setTransportDelay(
    transport: TransportInfo,
    state: Boolean) {
    // Turning the toggle off leaves the current delay as it was; only turning it on copies the
    // stored value.
    if (!state) return

    // The service state is cast to ClientConnectionConfigurationWidgetState before delayPingDirect
    // is read and converted with toTransportDelay.
    val component = service<ClientConnectionConfigurationWidgetStateComponent>().state as ClientConnectionConfigurationWidgetState
    val delay = component.delayPingDirect.toTransportDelay()
    transport.transport.transportDelay = delay
  }

  companion object {
    private val logger: Logger = thisLogger()
  }
}
