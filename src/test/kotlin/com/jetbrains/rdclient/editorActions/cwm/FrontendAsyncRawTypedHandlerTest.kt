/*
 * Checks typing on the frontend. Keys are applied at once and sent to the backend as type-key
 * requests carrying patches. A key that changes nothing in a read-only document sends no request.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdTypeKeyRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.undoneRequests
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.backendText
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job A6: typing is done at once on the frontend and confirmed by the backend through the speculative queue. */
class FrontendAsyncRawTypedHandlerTest {
  @Test
  fun `typed keys show at once, go to the backend as speculative requests and are confirmed`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello")
    val undone = client.undoneRequests()
    client.console("caret 5")
    // After the command word the argument is ' you', a space and three letters, so 'hello' becomes
    // 'hello you'.
    client.console("type  you")

    assertEquals("hello you", client.onEdt { editor.document.text })
    assertEquals("hello you", client.backendText(editor))
    val typed = client.onEdt { client.backend.engine.received.filterIsInstance<RdTypeKeyRequest>() }
    assertEquals(" you".toList(), typed.map { it.char })
    // Each request must carry a non-empty patch holding the change the frontend has already made.
    assertTrue(typed.all { it.patch?.changes?.isNotEmpty() == true }, typed.toString())
    assertEquals(emptyList<FrontendAsyncRequest>(), undone)
    // 'hello you' has 9 characters, so the caret ends after the last one.
    assertEquals(9, client.onEdt { editor.caretModel.offset })
    client.stop()
  }

  @Test
  fun `a key that changes nothing in a read-only document sends nothing`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello")
    client.console("caret 5")
    // The count is taken before typing, so drop(before) keeps only the requests caused by the 'x'.
    val before = client.onEdt { client.backend.engine.received.size }
    client.onEdt { editor.document.setReadOnly(true) }
    client.console("type x")

    assertEquals("hello", client.onEdt { editor.document.text })
    assertEquals(emptyList<Any>(), client.onEdt { client.backend.engine.received.drop(before).filter { it is RdTypeKeyRequest || it is RdApplyPatchRequest } })
    client.stop()
  }
}
