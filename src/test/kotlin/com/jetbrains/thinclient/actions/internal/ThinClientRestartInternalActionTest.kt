/*
 * Runs the two internal restart actions through a Console. Outside internal mode the backend
 * restart is refused. After idea.is.internal is set, each run adds one "restart" to the backend's
 * restartRequests. The combined action also exits this side; the app's exitHandler is swapped for
 * a list so the exit code can be checked.
 */
package com.jetbrains.thinclient.actions.internal

import com.jetbrains.thinclient.TestClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.Console
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Job A23: the internal restart actions ask the backend, or this side, to restart. */
class ThinClientRestartInternalActionTest {
  @AfterEach
  fun notInternal() {
    // Clears internal mode so later tests see the actions refused again.
    System.clearProperty("idea.is.internal")
  }

  @Test
  fun `in internal mode the restart actions reach the backend and restart this side`() {
    val client = TestClient()
    client.project()
    val console = Console(client.client, PrintStream(ByteArrayOutputStream()))
    // A refused run sends nothing, so the list below holds only the request from the next run.
    assertEquals("Action ThinClientRestartBackend is not enabled here", client.onEdt { console.runAction("ThinClientRestartBackend") })

    System.setProperty("idea.is.internal", "true")
    client.onEdt { console.runAction("ThinClientRestartBackend") }
    assertEquals(listOf("restart"), client.backend.settings.restartRequests.toList())

    val exits = mutableListOf<Int>()
    // The exit is recorded instead of carried out, which would end the test process; code 0 is
    // expected.
    client.client.app.exitHandler = { exits.add(it) }
    client.onEdt { console.runAction("ThinClientRestartBackendAndFrontend") }
    assertEquals(listOf("restart", "restart"), client.backend.settings.restartRequests.toList())
    assertEquals(listOf(0), exits)
    client.stop()
  }
}
