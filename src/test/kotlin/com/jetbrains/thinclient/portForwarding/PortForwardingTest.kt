/*
 * Tests port forwarding from the backend to the client. A port the backend publishes gets a
 * listening socket on the client's loopback, and lines sent there reach a local line server on the
 * backend's side. Each test gets its own server and client through field initializers and closes
 * both afterwards. manager finds the client's single frontend session and its forwarding manager.
 * localPort waits for that manager's mapping of a backend port, and talk sends one line and reads
 * one reply.
 */
package com.jetbrains.thinclient.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class PortForwardingTest {
  private val loopback = InetAddress.getLoopbackAddress()

  /** The backend side's server: it answers each line with "backend: " and the line. */
  private val server = ServerSocket(0, 50, loopback).also { server ->
    thread(isDaemon = true) {
      while (true) {
        val socket = try { server.accept() } catch (_: IOException) { break }
        // Each connection gets its own thread, so one open forwarded socket does not block the
        // next.
        thread(isDaemon = true) {
          socket.use {
            val reader = it.getInputStream().bufferedReader()
            val writer = it.getOutputStream().bufferedWriter()
            while (true) {
              // readLine gives null when the peer closes its side, which ends this connection's
              // thread and closes the socket through use.
              val line = reader.readLine() ?: break
              writer.write("backend: $line\n")
              writer.flush()
            }
          }
        }
      }
    }
  }

  /**
   * A new client is made for each test, since JUnit 5 builds a new instance of the class for every
   * test method by default.
   */
  private val client = TestClient()

  @AfterEach
  fun stop() {
    server.close()
    client.stop()
  }

  private fun manager(): ThinClientPortForwardingManager {
    // single() fails if the client app has no frontend session or more than one.
    val session = client.client.app.getService(ClientSessionsManager::class.java)!!.getSessions(ClientKind.FRONTEND).single() as ClientAppSession
    return ThinClientPortForwardingManager.getInstance(session)
  }

  /**
   * getPortMapping gives null until the client listens for that backend port, so waitFor is handed
   * null until the local port is known.
   */
  private fun localPort(hostPort: Int): Int = waitFor { manager().getPortMapping(hostPort) }

  /**
   * The reply is read before use closes the socket; a connection closed without a reply gives
   * null.
   */
  private fun talk(port: Int, line: String): String? = Socket(loopback, port).use {
    it.getOutputStream().write("$line\n".toByteArray())
    it.getInputStream().bufferedReader().readLine()
  }

  @Test
  fun `a port the backend forwards is listened on at the client's loopback and reaches the backend's server`() {
    client.project()
    client.onEdt { client.backend.ports.publish(server.localPort, null) }
    val port = localPort(server.localPort)
    // The backend's port is taken on this machine, so the client listens on another one.
    assertNotEquals(server.localPort, port)
    assertEquals("backend: hello", talk(port, "hello"))
    assertEquals("backend: again", talk(port, "again"))
  }

  @Test
  fun `a port the backend stops forwarding is no longer listened on`() {
    client.project()
    // publish returns the port's model entry, which is kept here so the test can remove it.
    val rdPort = client.onEdt { client.backend.ports.publish(server.localPort, null) }
    val port = localPort(server.localPort)
    client.onEdt { client.backend.protocol.portForwardingModel.ports.remove(rdPort) }
    // The mapping is already gone right after the removal, with no wait.
    assertNull(client.onEdt { manager().getPortMapping(server.localPort) })
    // Connecting or reading at the formerly listened port must fail, since nothing listens there
    // any more.
    assertThrows<IOException> { Socket(loopback, port).use { it.getInputStream().read() } }
  }

  @Test
  fun `ports are listened on only while the backend has forwarding on`() {
    client.project()
    val model = client.backend.protocol.portForwardingModel
    // Forwarding is turned off before the port is published, so publishing alone must not open a
    // listener.
    client.onEdt { model.enabled.value = false }
    client.onEdt { client.backend.ports.publish(server.localPort, null) }
    assertNull(client.onEdt { manager().getPortMapping(server.localPort) })
    client.onEdt { model.enabled.value = true }
    // Turning forwarding back on gives the already published port its listener, which localPort
    // waits for.
    assertEquals("backend: on", talk(localPort(server.localPort), "on"))
  }

  @Test
  fun `a port forwarded twice fails the second time and tells the backend why`() {
    client.project()
    client.onEdt { client.backend.ports.publish(server.localPort, null) }
    val second = client.onEdt { client.backend.ports.publish(server.localPort, null) }
    // The second forwarding of the same backend port reports failure in its own model entry's
    // state; publish itself returns normally.
    val state = second.rdPortState.valueOrNull!!
    assertEquals(SocketState.FAILED, state.socketState)
    // The reason text is the assertion message, so a failure shows what the client reported.
    assertTrue(state.failedReason!!.startsWith("Failed to process direct port forwarding on frontend"), state.failedReason)
    // The first forwarding still works.
    assertEquals("backend: first", talk(localPort(server.localPort), "first"))
  }
}
