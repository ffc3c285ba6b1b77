/*
 * Each test opens "hello" in an editors client with the caret at its end and scripts the backend
 * engine. A key typed while the backend inserts at offset 0 ends as ">> hello!" on both sides, and
 * the key's request is among those the rebase undid. A key the backend answers with a failure
 * response is taken back on both sides, and stop expects that one error. A key first answered with
 * a retry is sent again under the same id and then typed.
 */
package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdRetryTimestamp
import com.jetbrains.rd.ide.model.RdTypeKeyRequest
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.backendText
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job A8: the queue of speculative requests, answered in order, rebased under backend changes, retried, taken back. */
class FrontendAsyncRequestExecutorTest {
  @Test
  fun `a backend change made while a key is on its way is put under the typed key`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello")
    val undone = client.undoneRequests()
    client.console("caret 5")
    client.onEdt {
      type(editor, "!")
      // Before the backend answers the key, it changes the start of the document on its own.
      client.backend.engine.change(editor.textControlId!!.documentId, 0, 0, ">> ")
    }
    client.waitForRequests()

    assertEquals(">> hello!", client.onEdt { editor.document.text })
    assertEquals(">> hello!", client.backendText(editor))
    // The undone list itself is the failure message.
    assertTrue(undone.any { it.javaClass.simpleName == "FrontendTypeKeyRequest" }, undone.toString())
    client.stop()
  }

  @Test
  fun `a key the backend cannot type is taken back`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello")
    client.backend.engine.serve(RdTypeKeyRequest::class.java) { id, _ -> RdFailureResponse("cannot type here", id) }
    client.console("caret 5")
    client.console("type !")

    assertEquals("hello", client.onEdt { editor.document.text })
    assertEquals("hello", client.backendText(editor))
    client.stop(expectedErrors = 1)
  }

  @Test
  fun `a key the backend asks to send again is sent once more and then typed`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello")
    val asked = mutableListOf<Long>()
    client.backend.engine.serve(RdTypeKeyRequest::class.java) { id, request ->
      asked += id
      // Only the first request gets a retry; the second is typed by the engine, so exactly two
      // calls are recorded.
      if (asked.size == 1) RdRetryResponse(id, RdRetryTimestamp(1, 0), "busy") else client.backend.engine.typeKey(id, request.editorId, request.char.toString())
    }
    client.console("caret 5")
    client.console("type !")

    assertEquals(2, asked.size)
    // Equal ids show that the retry resends the same request rather than a new one.
    assertEquals(asked[0], asked[1])
    assertEquals("hello!", client.onEdt { editor.document.text })
    assertEquals("hello!", client.backendText(editor))
    client.stop()
  }
}
