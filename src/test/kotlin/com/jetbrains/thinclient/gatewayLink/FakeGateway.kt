/*
 * Acts as the launching app for the client over a WebSocket server bound to loopback. Port 0 lets
 * the system pick a free port, and link() builds the URI from the port the server actually got.
 * The constructor starts the server and blocks until onStart releases the latch, so link and send
 * can be used as soon as the object exists. Incoming JSON is decoded into received; send encodes a
 * message to the connection that opened last.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage
import kotlinx.serialization.json.Json
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The app that launches the client, on loopback: it records what the client sends and sends what the test says. */
class FakeGateway : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
  /**
   * Released by onStart; the init block waits on it.
   */
  private val started = CountDownLatch(1)
  /**
   * Thread-safe, since the server's threads add to it while tests read it.
   */
  val received: MutableList<ClientToGtwMessage> = CopyOnWriteArrayList()
  /**
   * Connections in the order they opened; send always uses the last one.
   */
  val clients: MutableList<WebSocket> = CopyOnWriteArrayList()

  init {
    isReuseAddr = true
    start()
    // Throws if the server is not up within 10 seconds, so no test runs against a gateway that is
    // not listening.
    check(started.await(10, TimeUnit.SECONDS)) { "The gateway did not start" }
  }

  /** The link the client is started with to reach this gateway. */
  fun link(build: String = "GW-241.100"): URI = URI("gwws://127.0.0.1:$port#type=split&gtw_build=$build")

  /**
   * last() throws when no client has connected yet, so callers wait for a connection first.
   */
  fun send(message: GtwToClientMessage) = clients.last().send(Json.encodeToString(GtwToClientMessage.serializer(), message))

  override fun onStart() = started.countDown()

  override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
    clients.add(conn)
  }

  override fun onMessage(conn: WebSocket, message: String) {
    received.add(Json.decodeFromString(ClientToGtwMessage.serializer(), message))
  }

  /**
   * Closed connections stay in clients, so send still targets the last one to open.
   */
  override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}

  override fun onError(conn: WebSocket?, ex: Exception) {}
}
