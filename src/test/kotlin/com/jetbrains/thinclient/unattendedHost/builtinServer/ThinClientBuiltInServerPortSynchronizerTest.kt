/*
 * Checks how the client reserves a port for the host's built-in server during a control session.
 * The client opens a socket on a free local port and gives that port to the backend. The socket is
 * closed once the host takes the port, with no retries counted. Also checks how a registry value
 * is parsed into a port range, and which values are rejected.
 */
package com.jetbrains.thinclient.unattendedHost.builtinServer

import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThinClientBuiltInServerPortSynchronizerTest {
  @Test
  fun `a control session gives the host's built-in server a free port of the client, released once the host takes it`() {
    val client = TestClient()
    client.project()
    client.onEdt { client.backend.unattended.openControlSession() }
    // Waits for the first port the backend has received.
    val port = waitFor { client.backend.unattended.builtInServerPorts.firstOrNull() }
    // 0xc000..0xffff is 49152..65535. The port is added to the message so a failure shows the
    // value.
    assertTrue(port in 0xc000..0xffff, "$port")
    val synchronizer = ThinClientBuiltInServerPortSynchronizer.getInstance()
    // The synchronizer holds a socket bound to the port it offered, until the host takes the port.
    val socket = waitFor { synchronizer.socket }
    assertEquals(port, socket.localPort)
    // The socket closes only after the host has taken the port, so this waits for that.
    waitFor { socket.isClosed.takeIf { it } }
    // No retries were counted for this port.
    assertEquals(0, synchronizer.attemptsCount.get())
    client.stop()
  }

  @Test
  fun `the registry gives one port or a range, anything else leaves the default range`() {
    // A single number gives a range of one port, so "1234" becomes 1234..1234.
    assertEquals(1234..1234, ThinClientBuiltInServerConfig.parseRegistryPortsRangeValue("1234"))
    assertEquals(50000..50010, ThinClientBuiltInServerConfig.parseRegistryPortsRangeValue("50000..50010"))
    // Blank text, non-numbers, more than two parts and spaces around ".." all give null, which
    // keeps the default range.
    assertNull(ThinClientBuiltInServerConfig.parseRegistryPortsRangeValue(" "))
    assertNull(ThinClientBuiltInServerConfig.parseRegistryPortsRangeValue("abc"))
    assertNull(ThinClientBuiltInServerConfig.parseRegistryPortsRangeValue("1..2..3"))
    assertNull(ThinClientBuiltInServerConfig.parseRegistryPortsRangeValue("1111 .. 2222"))
  }
}
