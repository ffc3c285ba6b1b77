// Stand-in for the split-mode connection's transports: a transport carries a wire's frames to the
// other side; here, in one process, it keeps what it sent and ends the connection when terminated.
package com.intellij.platform.split.connection.protocol.transport.creator

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.protocol.channel.frame.Frame
import java.util.concurrent.CopyOnWriteArrayList

class Transport(private val terminate: () -> Unit) {
  val sent: MutableList<Frame> = CopyOnWriteArrayList()

  fun send(frame: Frame) {
    sent.add(frame)
  }

  fun terminateTransport() = terminate()
}

class TransportInfo(val transport: Transport, val transportType: TransportType)
