/*
 * Repeats the typing and rebase scenario with the new async request executor enabled by a system
 * property. Keys typed through the console reach the backend with nothing undone. A key typed on
 * the frontend while the backend inserts text at the start of the document then ends with both
 * texts equal and at least one request undone.
 */
package com.jetbrains.rdclient.requests

import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.patches.PATCH_ENGINE_NEW_ASYNC_REQUEST_EXECUTOR_REGISTRY_SETTING
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.backendText
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The same queue with the registry key that turns the new executor on (this class runs in a JVM of its own). */
class FrontendAsyncRequestExecutorNewTest {
  companion object {
    @JvmStatic
    @BeforeAll
    fun enable() {
      System.setProperty(PATCH_ENGINE_NEW_ASYNC_REQUEST_EXECUTOR_REGISTRY_SETTING, "true")
    }
  }

  @Test
  fun `typed keys are confirmed, and a backend change under a key on its way is rebased`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello")
    val undone = client.undoneRequests()
    client.console("caret 5")
    // The second space belongs to the typed text, so " you" is appended at the caret after
    // "hello".
    client.console("type  you")
    assertEquals("hello you", client.backendText(editor))
    assertEquals(emptyList<FrontendAsyncRequest>(), undone)

    client.onEdt {
      type(editor, "!")
      client.backend.engine.change(editor.textControlId!!.documentId, 0, 0, ">> ")
    }
    client.waitForRequests()
    assertEquals(">> hello you!", client.onEdt { editor.document.text })
    assertEquals(">> hello you!", client.backendText(editor))
    assertTrue(undone.isNotEmpty())
    client.stop()
  }
}
