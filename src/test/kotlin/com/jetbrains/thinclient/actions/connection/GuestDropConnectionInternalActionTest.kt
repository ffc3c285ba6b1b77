package com.jetbrains.thinclient.actions.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.frontend.split.connection.ClientConnectionStorageService
import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.jetbrains.thinclient.TestClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import standin.Console
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Job A22: in internal mode, dropping the connection's transport or its wire ends the running connection. */
class GuestDropConnectionInternalActionTest {
  @AfterEach
  fun notInternal() {
    System.clearProperty("idea.is.internal")
  }

  private val wireStorage get() = ClientConnectionStorageService.instance.wireStorage

  private fun dropWith(actionId: String) {
    val client = TestClient()
    client.project()
    val console = Console(client.client, PrintStream(ByteArrayOutputStream()))
    assertEquals("Action $actionId is not enabled here", client.onEdt { console.runAction(actionId) })
    assertNotNull(wireStorage.getWireOrNull(ClientId.localId)?.wireInfo?.wire?.transportInfo)

    System.setProperty("idea.is.internal", "true")
    assertEquals("Action $actionId performed", client.onEdt { console.runAction(actionId) })
    val terminated = client.terminalState()
    assertEquals(ConnectionCode.CONNECTION_PROBLEM.value, terminated.code)
    assertEquals("The backend closed the connection", terminated.message)
    assertNull(wireStorage.getWireOrNull(ClientId.localId))
    client.stop()
  }

  @Test
  fun `Drop Connection terminates the transport, which ends the connection`() = dropWith("GuestDropConnection")

  @Test
  fun `Drop Wire terminates the wire, which ends the connection`() = dropWith("GuestDropWire")
}
