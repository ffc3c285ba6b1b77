// Stand-in for the remote-development platform's forwarding sockets: a backend port listened on at the client's loopback, a client port connected to for the backend, and the tunnel between socket and model.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdPortConnection
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.ISource
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class ServerSocketWrapper(private val lifetime: Lifetime, val rdPort: RdForwardedPort, private val id: String) {
  fun start() {
    val loopback = InetAddress.getLoopbackAddress()
    val server = ServerSocket()
    try {
      server.bind(InetSocketAddress(loopback, rdPort.desiredSocketAddress.port))
    }
    catch (_: IOException) {
      server.bind(InetSocketAddress(loopback, 0))
    }
    lifetime.onTermination { server.close() }
    rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, RdSocketAddress(loopback.hostAddress, server.localPort), null))
    thread(isDaemon = true, name = "Forwarded port ${rdPort.portNumber} ($id)") {
      while (true) {
        val socket = try {
          server.accept()
        }
        catch (_: IOException) {
          break
        }
        val connection = RdPortConnection()
        PortTunnel.pipe(lifetime, socket, connection.toClient, connection.toHost) { rdPort.connectionOpened.fire(connection) }
      }
    }
  }
}

class SocketWrapperForPort(lifetime: Lifetime, rdPort: RdForwardedPort) {
  init {
    rdPort.connectionOpened.advise(lifetime) { connection ->
      PortTunnel.connect(lifetime, rdPort.portNumber, connection.toClient, connection.toHost)
    }
  }
}

/** Joins a socket to the two ways of a tunnelled connection. */
object PortTunnel {
  /**
   * Writes what comes in to the socket and sends what the socket reads out; [opened] runs once the
   * incoming way is heard and before the first read. The socket closes when both ways have ended or
   * the lifetime ends.
   */
  fun pipe(lifetime: Lifetime, socket: Socket, incoming: ISource<ByteArray>, outgoing: ISignal<ByteArray>, opened: () -> Unit = {}) {
    val connection = lifetime.createNested()
    connection.onTermination { socket.close() }
    var ended = 0
    val endOne = { if (synchronized(socket) { ++ended } == 2) connection.terminate() }
    incoming.advise(connection) { chunk ->
      try {
        if (chunk.isEmpty()) socket.shutdownOutput() else socket.getOutputStream().apply { write(chunk); flush() }
      }
      catch (_: IOException) {
        connection.terminate()
      }
      if (chunk.isEmpty()) endOne()
    }
    opened()
    thread(isDaemon = true, name = "Tunnel of ${socket.localPort}") {
      val buffer = ByteArray(16 * 1024)
      try {
        val input = socket.getInputStream()
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          outgoing.fire(buffer.copyOf(read))
        }
      }
      catch (_: IOException) {
      }
      outgoing.fire(ByteArray(0))
      endOne()
    }
  }

  /** Connects to the port on this machine's loopback and pipes the socket; a refused connection ends the outgoing way at once. */
  fun connect(lifetime: Lifetime, port: Int, incoming: ISource<ByteArray>, outgoing: ISignal<ByteArray>) {
    val socket = try {
      Socket(InetAddress.getLoopbackAddress(), port)
    }
    catch (_: IOException) {
      outgoing.fire(ByteArray(0))
      return
    }
    pipe(lifetime, socket, incoming, outgoing)
  }
}
