package com.jetbrains.rdclient.patches

import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.requests.waitForRequests
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.backendText
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job A9: a patch the backend sends is applied item by item by the handlers the descriptor registers. */
class FrontendRdPatchHandlerRegistryTest {
  @Test
  fun `a patch the backend sends on its own is applied by the handler of its items`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello")
    client.waitForRequests()
    client.onEdt { client.backend.engine.change(editor.textControlId!!.documentId, 5, 0, " world") }

    waitFor { editor.document.text.takeIf { it == "hello world" } }
    assertEquals("hello world", client.backendText(editor))
    client.stop()
  }
}
