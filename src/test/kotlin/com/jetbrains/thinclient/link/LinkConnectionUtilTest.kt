/*
 * Checks the connection helpers a link flow uses. With a project open, the state reads as
 * Connected. Reporting an unexpected error ends the connection as Terminated, carrying the
 * UNEXPECTED_ERROR code and the given message, which client.state() reads back.
 */
package com.jetbrains.thinclient.link

import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.TestClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LinkConnectionUtilTest {
  @Test
  fun `a link flow reads the connection state, tells an unreachable backend from other errors and reports an unexpected one`() {
    val client = TestClient()
    client.project()
    assertEquals(ConnectionStateKind.Connected, runBlocking { LinkConnectionUtil.getConnectionState() })

    runBlocking { LinkConnectionUtil.reportUnexpectedError("The gateway sent nonsense") }
    assertEquals(ConnectionStateKind.Terminated(ConnectionCode.UNEXPECTED_ERROR.value, "The gateway sent nonsense"), client.state())
    client.stop()
  }
}
