/*
 * Checks how the client handles ports that the backend publishes with a screen forwarding label of
 * the form "screenForwardingWeb##path". A loopback server socket gives each test a real port to
 * publish. When forwarding works, the browser must open at the client's local port with the text
 * after "##" as the path. When the client cannot forward the port, a warning notification appears
 * instead and no browser opens.
 */
package com.jetbrains.thinclient.screenForwarding

import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

class ScreenForwardingServiceTest {
  /**
   * Port 0 lets the system choose a free port, and binding to loopback keeps the socket off other
   * interfaces.
   */
  private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  private val client = TestClient()

  /**
   * Closes the socket and stops the client after each test, so every test starts with a fresh port
   * and client.
   */
  @AfterEach
  fun stop() {
    server.close()
    client.stop()
  }

  /**
   * The URLs that the browser launcher has been asked to open so far.
   */
  private fun opened(): List<String> = BrowserLauncher.getInstance().opened

  @Test
  fun `a port labelled for screen forwarding opens the browser on its local port and path`() {
    client.project()
    val rdPort = client.onEdt { client.backend.ports.publish(server.localPort, "screenForwardingWeb##vnc.html?autoconnect=1") }
    val url = waitFor { opened().singleOrNull() }
    // The URL must carry the client's forwarded port, which can differ from the server's own port.
    val localPort = rdPort.rdPortState.valueOrNull!!.socketAddress!!.port
    assertEquals("http://localhost:$localPort/vnc.html?autoconnect=1", url)
  }

  @Test
  fun `a screen port that cannot be forwarded warns instead of opening the browser`() {
    val notifications = CopyOnWriteArrayList<Notification>()
    ApplicationManager.getApplication().messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) {
        notifications.add(notification)
      }
    })
    client.project()
    // The first publication carries no label, so it forwards the port without opening anything and
    // keeps that port in use.
    client.onEdt { client.backend.ports.publish(server.localPort, null) }
    // The same port forwarded again fails on the client.
    client.onEdt { client.backend.ports.publish(server.localPort, "screenForwardingWeb##index.html") }
    val warning = waitFor { notifications.singleOrNull() }
    assertEquals("ScreenForwardingOnClient", warning.groupId)
    assertTrue(warning.content.startsWith("Failed to process direct port forwarding on frontend"), warning.content)
    assertTrue(opened().isEmpty(), opened().toString())
  }
}
