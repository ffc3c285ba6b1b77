/*
 * Checks the save path from end to end. Text typed through the console reaches the backend's
 * document but not the file on disk. A save command then makes the backend write the file and
 * clear the editor's modified state. Before saving, the test confirms the unsaved state in three
 * places (the editor flag, the backend text and the disk), so the later waits can only pass
 * because of the save.
 */
package com.jetbrains.thinclient.document.listeners

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.backendText
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** D7: saving asks the backend to save; the backend's save reaches the file on disk and clears the modified state. */
class SaveTest {
  @Test
  fun `typed text is saved by the backend to disk and the editor is no longer modified`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "abc")
    client.console("caret 3")
    client.console("type def")
    val project = client.project()
    // single() throws unless exactly one text editor is open in the project, so this picks the
    // editor of a.txt.
    val textEditor = client.onEdt { FileEditorManager.getInstance(project).allEditors.filterIsInstance<TextEditor>().single() }
    assertTrue(client.onEdt { textEditor.isModified() })
    assertEquals("abcdef", client.backendText(editor))
    assertEquals("abc", Files.readString(client.folder.resolve("a.txt")))

    client.console("save")
    // Saving happens asynchronously, so this polls. takeIf gives null until the file holds the
    // typed text, so the wait ends only on a match.
    waitFor { Files.readString(client.folder.resolve("a.txt")).takeIf { it == "abcdef" } }
    waitFor { textEditor.isModified().takeIf { !it } }
    // Besides the editor's own flag, the document manager must no longer count the document as
    // unsaved.
    assertFalse(client.onEdt { FileDocumentManager.getInstance().isDocumentUnsaved(editor.document) })
    client.stop()
  }
}
