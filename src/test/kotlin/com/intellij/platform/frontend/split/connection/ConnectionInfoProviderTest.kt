/*
 * Checks what ConnectionInfoProvider and FrontendProcessInfo report about the backend a TestClient
 * has joined. The first test uses the test backend's default split join link. The second
 * reconnects through a rewritten link of the code_with_me type that carries a remote id.
 */
package com.intellij.platform.frontend.split.connection

import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.openapi.components.service
import com.intellij.remoteDev.ui.ConnectionManager
import com.jetbrains.thinclient.TestClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI

class ConnectionInfoProviderTest {
  @Test
  fun `the connection facts come from the join link of the connected backend`() {
    val client = TestClient()
    client.project()
    assertEquals(ThinClientInfo.connectionData.sessionId, ConnectionInfoProvider.sessionId)
    // The expected build number and host name are the values the test backend serves in its join
    // link.
    assertEquals("BE-1.0", ConnectionInfoProvider.backendBuildNumber)
    assertEquals("localhost", ConnectionInfoProvider.backendName)
    assertTrue(FrontendProcessInfo.isController())
    assertFalse(FrontendProcessInfo.isGuest())
    assertTrue(FrontendProcessInfo.isSplitMode())
    client.stop()
  }

  @Test
  fun `split mode needs the split type, and the backend name prefers a non-empty remote id`() {
    val client = TestClient()
    client.project()
    client.disconnectAndServeAgain()
    // Replacing type=split turns the connection into a guest, non-split one. The added
    // remoteId=box is the name the provider should prefer over the host.
    val link = URI(client.backend.joinLink.toString().replace("type=split", "type=code_with_me&remoteId=box"))
    client.onEdt { service<ConnectionManager>().connect("user", link) {} }
    // The project is fetched again so that the assertions below read the facts of the second
    // connection.
    client.project()
    assertFalse(ConnectionInfoProvider.isSplitMode())
    assertEquals("box", ConnectionInfoProvider.backendName)
    assertTrue(FrontendProcessInfo.isGuest())
    client.stop()
  }
}
