/*
 * Checks that a protocol link opened on the client is sent to the backend as a parsed command. The
 * link's path gives the command, its query gives ordered name-value pairs, and its fragment is
 * passed as the last field.
 */
package com.jetbrains.thinclient.protocolHandler

import com.intellij.ide.protocolHandler.ProtocolNavigationCommandProcessor
import com.jetbrains.rd.ide.model.MapEntry
import com.jetbrains.rd.ide.model.ParsedCommand
import com.jetbrains.rd.ide.model.getJetBrainsProtocolCommandModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.net.URI

class SplitProtocolNavigationProcessingDelegatorTest {
  @Test
  fun `a protocol link opened here is handed to the backend as its command`() {
    val client = TestClient()
    client.project()
    val received = mutableListOf<ParsedCommand>()
    // The subscription is made before the link is opened, so the command sent for it is recorded.
    client.backend.protocol.getJetBrainsProtocolCommandModel().executeJetBrainsProtocolCommand.advise(Lifetime.Eternal) { received += it }
    val answer = runBlocking { ProtocolNavigationCommandProcessor.open(URI("idea://navigate/reference?project=demo&path=src/A.kt#L10")) }
    assertNull(answer)
    // For this link the command is reference, project=demo and path=src/A.kt keep their query
    // order, and L10 comes from the fragment.
    assertEquals(listOf(ParsedCommand("reference", listOf(MapEntry("project", "demo"), MapEntry("path", "src/A.kt")), "L10")), received)
    client.stop()
  }
}
