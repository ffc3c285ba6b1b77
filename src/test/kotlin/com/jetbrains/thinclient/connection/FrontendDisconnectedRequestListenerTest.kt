/*
 * Drops the transport with GuestDropConnectionForShortTime, then types into an open editor while
 * the session is disconnected. The editor shows the waiting-for-network header after the registry
 * delay. The header is removed once the session reconnects. Internal mode is needed to run the
 * action and is cleared after the test.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ui.RdUiBundle
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.isConnected
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.Console
import java.io.OutputStream
import java.io.PrintStream
import javax.swing.JLabel

/** C24: a key typed while the transport is away puts the "waiting for network" header on its editor until the reconnect. */
class FrontendDisconnectedRequestListenerTest {
  @AfterEach
  fun notInternal() {
    System.clearProperty("idea.is.internal")
  }

  @Test
  fun `an edit while disconnected shows the header after the delay, and the reconnect takes it away`() {
    // A one-second delay makes the header appear soon after the key is typed.
    Registry.get("rdclient.disconnected.editor.header.delay.seconds").setValue("1")
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "abc") as EditorEx
    val project = client.project()
    // The app session is taken before the drop, so its isConnected flag can be watched through the
    // disconnect and the reconnect.
    val session = client.onEdt { project.frontendProjectSession.appSession }
    System.setProperty("idea.is.internal", "true")
    val console = Console(client.client, PrintStream(OutputStream.nullOutputStream()))
    client.onEdt { console.runAction("GuestDropConnectionForShortTime") }
    // Waits for the disconnect before typing, so the key is typed while the transport is away.
    waitFor { (!session.isConnected.value).takeIf { it } }

    client.console("type x")
    val header = waitFor { editor.headerComponent as? JLabel }
    assertEquals(RdUiBundle.message("waiting.for.network.editor.header.text"), header.text)
    // Up to 30 seconds are allowed for the reconnect. Both conditions must hold at once: the
    // header is gone and the session is connected.
    waitFor(30_000) { (editor.headerComponent == null && session.isConnected.value).takeIf { it } }
    client.stop()
  }
}
