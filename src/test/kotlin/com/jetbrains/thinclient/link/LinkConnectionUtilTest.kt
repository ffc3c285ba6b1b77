package com.jetbrains.thinclient.link

import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.frontend.split.connection.exception.UnableToConnectException
import com.intellij.platform.frontend.split.connection.link.ConnectionFlowArguments
import com.intellij.platform.frontend.split.link.ConnectionFlowManager
import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.TestClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.ConnectException
import java.net.URI

class LinkConnectionUtilTest {
  @Test
  fun `a link flow reads the connection state, tells an unreachable backend from other errors and reports an unexpected one`() {
    val client = TestClient()
    client.project()
    assertEquals(ConnectionStateKind.Connected, runBlocking { LinkConnectionUtil.getConnectionState() })

    val failure = runCatching {
      runBlocking { ConnectionFlowManager.getInstance().connectInThisProcess(ConnectionFlowArguments("user", URI("tcp://localhost:1#type=split"))) }
    }.exceptionOrNull()!!
    assertTrue(LinkConnectionUtil.isUnableToConnectError(failure))
    assertEquals(ConnectionCode.CONNECTION_PROBLEM, (failure as UnableToConnectException).connectionCode)
    assertTrue(failure.cause is ConnectException)
    assertFalse(LinkConnectionUtil.isUnableToConnectError(IllegalStateException("bug")))

    runBlocking { LinkConnectionUtil.reportUnexpectedError("The gateway sent nonsense") }
    assertEquals(ConnectionStateKind.Terminated(ConnectionCode.UNEXPECTED_ERROR.value, "The gateway sent nonsense"), client.state())
    client.stop()
  }
}
