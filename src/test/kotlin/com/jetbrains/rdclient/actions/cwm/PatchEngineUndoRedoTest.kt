/*
 * Drives a frontend editor through console commands and compares its text with the backend's copy
 * after typing, undo, redo and a paste. Each test makes its own client and stops it at the end.
 */
package com.jetbrains.rdclient.actions.cwm

import com.jetbrains.rd.ide.model.UndoRdApplyPatchRequest
import com.jetbrains.thinclient.backendText
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job A11: an undo in the frontend's editor is recorded as it runs and sent to the backend, which undoes its own step. */
class PatchEngineUndoRedoTest {
  @Test
  fun `undo after typing restores the text on both sides`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello world")
    client.console("caret 5")
    client.console("type XY")
    // Typing at caret 5 inserts between "hello" and " world", which gives "helloXY world" on the
    // backend too.
    assertEquals("helloXY world", client.backendText(editor))

    assertEquals("Action \$Undo performed", client.console("undo"))
    assertEquals("hello world", client.onEdt { editor.document.text })
    assertEquals("hello world", client.backendText(editor))
    // The typed XY is undone through exactly one undo request to the backend, not one request per
    // key.
    assertEquals(1, client.backend.engine.received.count { it is UndoRdApplyPatchRequest })
    // After the undo the caret is back at 5, where the typing began.
    assertEquals(5, client.onEdt { editor.caretModel.offset })
    client.stop()
  }

  @Test
  fun `redo does the step again, and a paste of the backend's copy is a step of its own after the typed keys`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello world")
    client.console("caret 5")
    client.console("type XY")
    client.console("undo")
    // Redo brings back the whole typed step, XY, on both sides.
    client.console("redo")
    assertEquals("helloXY world", client.onEdt { editor.document.text })
    assertEquals("helloXY world", client.backendText(editor))

    // The console's backend copy command is given the text "pasted", which the next paste inserts
    // at the caret after XY.
    client.console("backend copy pasted")
    client.console("paste")
    assertEquals("helloXYpasted world", client.onEdt { editor.document.text })
    assertEquals("helloXYpasted world", client.backendText(editor))

    // A single undo removes only the pasted text and leaves XY in place. This shows that the paste
    // is a step separate from the typing.
    client.console("undo")
    assertEquals("helloXY world", client.onEdt { editor.document.text })
    assertEquals("helloXY world", client.backendText(editor))
    client.stop()
  }
}
