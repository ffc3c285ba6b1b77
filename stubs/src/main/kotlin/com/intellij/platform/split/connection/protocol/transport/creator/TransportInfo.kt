// Stand-in for the split-mode connection's transports: a transport carries a wire's frames to the
// other side; here, in one process, it keeps what it sent and ends the connection when terminated.
package com.intellij.platform.split.connection.protocol.transport.creator

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.protocol.channel.frame.Frame
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration

class Transport(private val terminate: () -> Unit) {
  val sent: MutableList<Frame> = CopyOnWriteArrayList()

  /** An artificial delay added to each frame, to try slow connections. */
  @Volatile
  var transportDelay: Duration = Duration.ZERO

  /** Whether the frames go through a proxy that can drop them, to try lost connections. */
  @Volatile
  var isConnectionProxyEnabled: Boolean = false
    private set

  fun enableConnectionProxy(enabled: Boolean) {
    isConnectionProxyEnabled = enabled
  }

  fun send(frame: Frame) {
    sent.add(frame)
  }

  fun terminateTransport() = terminate()
}

class TransportInfo(val transport: Transport, val transportType: TransportType) {
  val name: String get() = transportType.name
}
