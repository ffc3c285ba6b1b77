// Stand-in for the messages that the client and the app that launched it (the gateway) exchange over
// their WebSocket link, as JSON.
package com.intellij.remoteDev.thinClientLink

import kotlinx.serialization.Serializable

@Serializable
sealed class GtwToClientMessage {
  /** The gateway closes the link: the client closes too. */
  @Serializable
  data object GatewayClose : GtwToClientMessage()

  /** The gateway is ready for the restart the client asked for. */
  @Serializable
  data object RestartReady : GtwToClientMessage()

  /** The path of the gateway's log, as asked. */
  @Serializable
  data class GatewayLogs(val gtwLogs: String) : GtwToClientMessage()

  /** The gateway reconnects to the backend: the current session ends. */
  @Serializable
  data object GatewayReconnecting : GtwToClientMessage()

  /** The join link to connect with now. */
  @Serializable
  data class UpdateLink(val newLink: String, val forceReconnect: Boolean) : GtwToClientMessage()

  @Serializable
  data object RequestWindowFocus : GtwToClientMessage()

  @Serializable
  data class GatewayCapabilities(val clientSelfRestartAware: Boolean) : GtwToClientMessage()

  /** The latency to the backend that the gateway measures, in milliseconds; negative when unreachable. */
  @Serializable
  data class NetworkLatency(val latency: Int) : GtwToClientMessage()
}

@Serializable
sealed class ClientToGtwMessage {
  @Serializable
  data object Ping : ClientToGtwMessage()

  @Serializable
  data object ClientClosing : ClientToGtwMessage()

  /** The client asks the gateway to restart it. */
  @Serializable
  data object ClientRestart : ClientToGtwMessage()

  /** The client restarts by itself. */
  @Serializable
  data object ClientSelfRestart : ClientToGtwMessage()

  @Serializable
  data object ClientAsksLogs : ClientToGtwMessage()

  /** The project of the link could not be opened; the error is the connection code. */
  @Serializable
  data class ProjectOpenFailed(val error: Int) : ClientToGtwMessage()

  @Serializable
  data class ClientCapabilities(val isSelfRestartingSupported: Boolean, val clientPid: Long) : ClientToGtwMessage()
}
