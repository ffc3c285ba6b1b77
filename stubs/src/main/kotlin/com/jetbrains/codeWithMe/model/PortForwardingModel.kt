// Stand-in for the protocol model of port forwarding: the forwarded ports, each tunnelling its connections as byte chunks (an empty chunk ends a way).
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap
import java.util.UUID

class PortForwardingModel {
  val enabled = Property(false)
  val ports = ViewableList<RdForwardedPort>()
  val exposedPorts = ViewableList<RdExposedPort>()
  val openUrlInBrowser = Signal<String>()

  /** The backend asks whether it may forward the client's port to itself. */
  val askReverseForwardingConfirmation = RdCall<Int, Boolean>()

  /** The client tells whether reverse-forwarded ports may be kept between sessions. */
  val allowPersistReversePorts = Signal<Boolean>()
}

val IProtocol.portForwardingModel: PortForwardingModel
  get() = getOrCreateExtension(PortForwardingModel::class, ::PortForwardingModel)

enum class RdPortDirectionType { DIRECT, REVERSED }

enum class SocketState { LISTENING, FAILED }

data class RdSocketAddress(val host: String, val port: Int)

data class RdPortState(val socketState: SocketState, val socketAddress: RdSocketAddress?, val failedReason: String?)

/** A port of the backend (DIRECT, served on the client) or of the client (REVERSED, served on the backend). */
class RdForwardedPort(
  val portNumber: Int,
  val directionType: RdPortDirectionType,
  val desiredSocketAddress: RdSocketAddress,
  val labels: List<String> = emptyList(),
) {
  val rdPortState = OptProperty<RdPortState>()

  /** The side that accepted a connection opens it here; the other side connects to its own port. */
  val connectionOpened = Signal<RdPortConnection>()

  override fun toString() = "RdForwardedPort($portNumber, $directionType, $labels)"
}

class RdPortConnection {
  val toHost = Signal<ByteArray>()
  val toClient = Signal<ByteArray>()
}

class RdExposedPort

data class RdPortId(val hostPortNumber: Int)

class ForwardedRdPortInfo(val portId: RdPortId) {
  val clientPort = OptProperty<Int>()
}

class PortForwardingSuggestion(val suggestionId: UUID, val hostPortNumber: Int) {
  val forwardedPort: IProperty<ForwardedRdPortInfo?> = Property(null)
}

/** The ports of one debug session that may be forwarded. */
class SessionPortForwarding {
  val availablePorts = ViewableMap<Int, PortForwardingSuggestion>()
  val sessionEnded = Signal<Unit>()
}
