/*
 * Tests the internal connection-drop actions against a TestClient. Each test opens a project, runs
 * an action by id through a Console, then watches the local client's wire and the connection
 * state. drop first checks that the action is refused while idea.is.internal is unset, then sets
 * the property and runs the action again. notInternal clears the property after each test, so
 * every test starts outside internal mode. dropEnds expects the connection to end with the wire
 * gone from storage. The first test instead expects the same wire to carry on over a new
 * transport.
 */
package com.jetbrains.thinclient.actions.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.frontend.split.connection.ClientConnectionStorageService
import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.frontend.split.connection.config.ClientConnectionConfiguration
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import standin.Console
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Job A22: in internal mode, dropping the connection's transport gives it a new one; dropping its wire ends the connection. */
class GuestDropConnectionInternalActionTest {
  @AfterEach
  fun notInternal() {
    // Without this, internal mode would carry into the next test, and drop's first assertion (that
    // the action is refused) would fail there.
    System.clearProperty("idea.is.internal")
  }

  /**
   * Read on each use rather than kept, because the local wire is removed from storage once a
   * connection ends, as dropEnds checks.
   */
  private val wireStorage get() = ClientConnectionStorageService.instance.wireStorage

  private fun drop(client: TestClient, actionId: String) {
    client.project()
    // Console output goes to a discarded buffer; only the strings returned by runAction are
    // checked.
    val console = Console(client.client, PrintStream(ByteArrayOutputStream()))
    // The property must still be unset here; setting it earlier would make this first run perform
    // the action.
    assertEquals("Action $actionId is not enabled here", client.onEdt { console.runAction(actionId) })
    System.setProperty("idea.is.internal", "true")
    assertEquals("Action $actionId performed", client.onEdt { console.runAction(actionId) })
  }

  @Test
  fun `Drop Connection terminates the transport, and the connection goes on over a new one`() {
    val client = TestClient()
    client.project()
    // Keeps the wire itself, not only its transport, because the same wire object stays while its
    // transportInfo is replaced.
    val wire = wireStorage.getWireOrNull(ClientId.localId)!!.wireInfo.wire
    val transport = wire.transportInfo!!
    drop(client, "GuestDropConnection")
    // Compared by identity (!==), so the block gives null until a different transport object is
    // installed; waitFor returns that new transport.
    val newTransport = waitFor { wire.transportInfo?.takeIf { it !== transport } }
    // takeIf turns false into null, so this waits until the wire reports connected again.
    waitFor { wire.connected.value.takeIf { it } }
    assertEquals(ConnectionStateKind.Connected, client.state())
    // The open project is unchanged after the transport change: still exactly the client's one
    // project.
    assertEquals(listOf(client.project().name), client.onEdt { ProjectManager.getInstance().openProjects.map { it.name } })

    // The new transport is the one the next drop finds.
    client.onEdt { GuestDropConnectionInternalAction.terminateWireTransport() }
    // Checked against newTransport, not the first transport, so this only passes if the direct
    // call terminated the transport installed by the earlier drop.
    waitFor { wire.transportInfo?.takeIf { it !== newTransport } }
    client.stop()
  }

  @Test
  fun `Drop Wire terminates the wire, which ends the connection`() = dropEnds("GuestDropWire")

  @Test
  fun `a transport not ready within the connection's retry limit ends the connection`() {
    // Overrides must be allowed before the retry limits can be set.
    ClientConnectionConfiguration.allowOverrideValues(true)
    // Both limits are 0, so a transport that is not ready at once uses up the retries and ends the
    // connection.
    ClientConnectionConfiguration.setRemoteDevConnectionRetriesLimit(0)
    ClientConnectionConfiguration.setCodeWithMeConnectionRetriesLimit(0)
    dropEnds("GuestDropConnectionForShortTime")
  }

  /**
   * Shared by the tests where the action must end the whole connection rather than replace its
   * transport.
   */
  private fun dropEnds(actionId: String) {
    val client = TestClient()
    drop(client, actionId)
    val terminated = client.terminalState()
    // Both actions end with CONNECTION_PROBLEM and the same backend-closed message.
    assertEquals(ConnectionCode.CONNECTION_PROBLEM.value, terminated.code)
    assertEquals("The backend closed the connection", terminated.message)
    // The ended connection's wire is no longer stored for the local client id.
    assertNull(wireStorage.getWireOrNull(ClientId.localId))
    client.stop()
  }
}
