/*
 * Checks that the frontend session gets a recovering strategy that trusts the backend, and that
 * recovering replaces an open editor's text with the backend's version of it. The test installs
 * handlers for two backend calls. One counts how often requests are dropped. The other answers an
 * editor state query by editing the backend's copy of the document. Recovery runs once with no
 * editor open and once after an editor is opened, so the counter shows when the backend is asked.
 */
package com.jetbrains.thinclient.requests

import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rdclient.requests.recovering.RecoveringStrategyProvider
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.frontendAppSession
import com.jetbrains.thinclient.openEditor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TrustBackendRecoveringStrategyTest {
  @Test
  fun `a session recovers from the backend's state, and with no editor open it asks the backend nothing`() {
    val client = editorsClient()
    client.project()
    var asked = 0
    val model = client.backend.protocol.documentsOperationModel.requestResponseModel
    // Counts calls instead of acting on them, so the test can see whether recovery reached the
    // backend at all.
    model.dropAllRequests.set { _: Unit -> asked++; Unit }
    // The backend's state of the editor: its document as the backend changed it.
    model.getEditorStates.set { ids: List<TextControlId> -> client.backend.documents.change(ids.single().documentId, 0, 5, "bye") }
    val strategy = client.onEdt { RecoveringStrategyProvider.instance.createRecoveringStrategy(frontendAppSession) }
    assertTrue(strategy is TrustBackendRecoveringStrategy)
    runBlocking { strategy.recover() }
    assertEquals(0, asked)

    // Replacing characters 0 to 5 of "hello" with "bye" leaves "bye", which the editor must show
    // after the second recovery.
    val editor = client.openEditor("a.txt", "hello")
    runBlocking { strategy.recover() }
    assertEquals(1, asked)
    assertEquals("bye", client.onEdt { editor.document.text })
    client.stop()
  }
}
