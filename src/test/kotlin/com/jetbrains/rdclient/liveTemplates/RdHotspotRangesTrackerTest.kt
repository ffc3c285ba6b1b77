/*
 * startTemplate opens "name = name + name" and has the backend start a live template on it. The
 * active range is 0 until 4, and the mirrors are 7 until 11 and 14 until 18. startTemplate returns
 * once the tracker reports the template active for the document. One test types at the end of the
 * active range and checks the patch of the typed-key request, the frontend text and the backend's
 * copy. The other edits across the edge of the range and expects the tracker to become inactive.
 */
package com.jetbrains.rdclient.liveTemplates

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdTypeKeyRequest
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.backendText
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** Job A17: while the backend's live template is active, what the user types in its active range is repeated in its mirrors. */
class RdHotspotRangesTrackerTest {
  private fun startTemplate(client: TestClient, text: String): Editor {
    val editor = client.openEditor("a.txt", text)
    // Each range covers one "name": offsets 0 to 3, 7 to 10 and 14 to 17 of "name = name + name".
    client.onEdt { client.backend.engine.liveTemplate(editor.textControlId!!.documentId, 0 until 4, listOf(7 until 11, 14 until 18)) }
    waitFor { RdHotspotRangesTracker.getInstance().isActiveForDocument(editor.document).takeIf { it } }
    return editor
  }

  @Test
  fun `typing in the active range changes its mirrors alike, here and in the backend`() {
    val client = editorsClient()
    val editor = startTemplate(client, "name = name + name")
    // Offset 4 is the end of the active range, so the typed "s" extends it.
    client.console("caret 4")
    client.console("type s")

    // The frontend changed the mirrors itself, in the patch of the typed key it sent.
    val typed = client.onEdt { client.backend.engine.received.filterIsInstance<RdTypeKeyRequest>().single() }
    // Three changes in one patch: the typed "s", then each mirror replaced by the whole "names".
    assertEquals(listOf("s", "names", "names"), typed.patch!!.changes.filterIsInstance<RdDocumentChange>().map { it.newText })
    assertEquals("names = names + names", client.onEdt { editor.document.text })
    // The backend's copy changes later, so it is polled until it starts with "names =".
    waitFor { client.backend.documents.copyOf(editor.textControlId!!.documentId)?.text?.takeIf { it.startsWith("names =") } }
    assertEquals("names = names + names", client.backendText(editor))
    client.stop()
  }

  @Test
  fun `an edit across the edge of the active range ends the template`() {
    val client = editorsClient()
    val editor = startTemplate(client, "name = name + name")
    // Offsets 2 to 6 run from inside the active range, which ends at 4, past its edge.
    client.onEdt { editor.document.replaceString(2, 6, "x") }

    assertFalse(client.onEdt { RdHotspotRangesTracker.getInstance().isActiveForDocument(editor.document) })
    client.stop()
  }
}
