/*
 * Logs controller connect and disconnect statistics on a remote development host, and the
 * extension is only created in that mode. When an app session starts, it stores the current time,
 * looks up that client's transport type in the wire storage and logs the connection. When a
 * session is about to be destroyed, it logs the whole minutes since that stored time. One
 * timestamp field is shared by all sessions, and each new session overwrites it.
 */
package com.jetbrains.rdserver.unattendedHost.statistics

import com.intellij.idea.AppMode
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl

class RemoteDevClientSessionListener : RemoteClientSessionListener {
  private var controllerConnectedTimestamp: Long

  init {
    // Throwing this exception stops the platform from registering the listener outside remote-dev
    // host mode.
    if (!AppMode.isRemoteDevHost()) {
      throw ExtensionNotApplicableException.create()
    }
    controllerConnectedTimestamp = System.currentTimeMillis()
  }

  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    controllerConnectedTimestamp = System.currentTimeMillis()
    val connectionManager = UnattendedModeManagerImpl.instance.connectionManager
    val wireDesc = connectionManager.wireStorage.getWireOrNull(session.clientId)
    // If any link in the chain is missing, such as no wire registered for this client, the
    // transport type falls back to Unknown.
    val transportType = wireDesc?.wireInfo?.wire?.transportInfo?.transportType ?: TransportType.Unknown
    CodeWithMeLifecycleLogger.onControllerConnected(session.clientId, transportType.toFusValue())
  }

  override fun beforeAppSessionDestroyed(session: ClientAppSession) {
    val clientConnectionDurationInMillis = System.currentTimeMillis() - controllerConnectedTimestamp
    // Integer division truncates the time. For example, 119,999 ms gives 1 minute, and any session
    // shorter than 60,000 ms reports 0.
    val clientConnectionDurationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
    CodeWithMeLifecycleLogger.onControllerDisconnected(session.clientId, clientConnectionDurationInMinutes)
  }
}
