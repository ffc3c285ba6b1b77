package com.jetbrains.thinclient.actions.internal

import com.intellij.openapi.actionSystem.ActionManager
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.Console
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Job A24: a simulated transfer moves a file of the size entered, in the direction chosen. */
class FileTransferSimulationActionTest {
  @Test
  fun `a simulated transfer moves the megabytes entered from the backend, then to it`() {
    val client = TestClient()
    client.project()
    val console = Console(client.client, PrintStream(ByteArrayOutputStream()))
    // What the user enters in the dialog, which the action keeps between runs: 1 MB.
    val action = ActionManager.getInstance().getAction("FileTransferSimulation")!!
    // fileSize is a private field set through reflection, so renaming it breaks this test. 1 MB is
    // 1 × 1024 × 1024 = 1048576 bytes.
    action.javaClass.getDeclaredField("fileSize").apply { isAccessible = true }.setInt(action, 1)
    client.onEdt { console.runAction("FileTransferSimulation") }
    // The first run uses the action's default direction, which this test expects to send from the
    // backend.
    val sent = waitFor { client.backend.settings.transfers.firstOrNull() }
    assertTrue(sent.matches(Regex("sent test\\d+: 1048576 bytes")), sent)

    // The direction is changed after the first transfer. Its record is the second entry, at index
    // 1.
    action.javaClass.getDeclaredField("direction").apply { isAccessible = true }.set(action, TransferDirection.F2B)
    client.onEdt { console.runAction("FileTransferSimulation") }
    val received = waitFor { client.backend.settings.transfers.getOrNull(1) }
    assertTrue(received.matches(Regex("received test\\d+: 1048576 bytes")), received)
    client.stop()
  }
}
