/*
 * Checks that editorInit completes only after the backend sets editorsOpened to true. The value is
 * first set to false, so the gate is known to be still open at the first check.
 */
package com.jetbrains.thinclient.connection

import com.jetbrains.rd.ide.model.startupSequenceModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class FrontendDelayedInitializersTest {
  @Test
  fun `the editors-opened gate opens when the backend says the editors are open`() {
    val client = TestClient()
    client.project()
    val editorInit = FrontendDelayedInitializers.getInstance().editorInit
    client.onEdt { client.backend.protocol.startupSequenceModel.editorsOpened.set(false) }
    assertFalse(editorInit.isCompleted)
    client.onEdt { client.backend.protocol.startupSequenceModel.editorsOpened.set(true) }
    // Completion may follow the set call, so this waits instead of checking at once.
    waitFor { editorInit.isCompleted.takeIf { it } }
    client.stop()
  }
}
