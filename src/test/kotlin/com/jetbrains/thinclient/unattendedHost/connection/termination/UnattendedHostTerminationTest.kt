/*
 * Checks how a termination sent by the host ends the client's connection. An EXIT ends the session
 * as Terminated with the host-exit code and the host's message. A RESTART without a message uses
 * the bundled text and ends with the client-disconnected code, and that code still holds a little
 * later.
 */
package com.jetbrains.thinclient.unattendedHost.connection.termination

import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UnattendedHostTerminationTest {
  @Test
  fun `the host's exit ends the session with its message and the host-exit code`() {
    val client = TestClient()
    client.project()
    client.onEdt { client.backend.unattended.terminate(UnattendedHostTerminationReason.EXIT, "Maintenance") }
    // Other states may come first, so this waits for a Terminated state whose code is the
    // host-exit code.
    val state = waitFor { (client.state() as? ConnectionStateKind.Terminated)?.takeIf { it.code == ConnectionCode.HOST_EXIT.value } }
    assertEquals("Maintenance", state.message)
    client.stop()
  }

  @Test
  fun `a restart of the host ends the session as a disconnect, with the bundled text when the host sends none`() {
    val client = TestClient()
    client.project()
    client.onEdt { client.backend.unattended.terminate(UnattendedHostTerminationReason.RESTART, null) }
    val state = client.terminalState()
    assertEquals("The host has shut down", state.message)
    // A short pause, then the code is read again to check that it has stayed client-disconnected.
    Thread.sleep(200)
    assertEquals(ConnectionCode.CLIENT_DISCONNECTED.value, client.terminalState().code)
    client.stop()
  }
}
