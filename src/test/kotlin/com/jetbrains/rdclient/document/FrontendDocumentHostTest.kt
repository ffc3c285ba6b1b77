/*
 * Checks the document host that binds frontend documents to backend files. The first test types
 * through the console and expects the same text on both sides. The second shows that a document
 * with no file gets no model. It then tracks a closed document's id in the recently-closed state
 * until the backend fires hostReleasedDocument.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rdclient.client.frontendProjectSessionOrNull
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.backendText
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** D1: a document of a backend file, bound by the document host, follows both sides. */
class FrontendDocumentHostTest {
  @Test
  fun `an opened file's document shows the file, takes typing to the backend and backend changes back`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello")
    assertEquals("hello", client.onEdt { editor.document.text })
    assertTrue(client.onEdt { editor.document.isBound })

    // Caret 5 is the end of 'hello', so the typed '!' is appended.
    client.console("caret 5")
    client.console("type !")
    assertEquals("hello!", client.onEdt { editor.document.text })
    assertEquals("hello!", client.backendText(editor))
    client.stop()
  }

  @Test
  fun `a document the policies do not bind gets no model, and a closed one stays recently closed until the backend releases it`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "a")
    val project = client.project()
    val host = client.onEdt { FrontendDocumentHost.getInstance(project.frontendProjectSessionOrNull!!.appSession) }
    val plain = client.onEdt { com.intellij.openapi.editor.EditorFactory.getInstance().createDocument("no file") }
    // A document made directly by EditorFactory has no file, so bindDocument must return null for
    // it.
    assertNull(client.onEdt { host.bindDocument(plain) })

    // The id is read before closing because it is still needed after the editor is gone.
    val id = client.onEdt { editor.document.getDocumentId(project)!! }
    client.onEdt { FileEditorManager.getInstance(project).closeFile(editor.virtualFile!!) }
    assertTrue(client.onEdt { host.isRecentlyClosed(id) })
    // The release is fired on the backend's documents model, and only after it must the id leave
    // the recently-closed state.
    client.onEdt { client.backend.protocol.documentsOperationModel.hostReleasedDocument.fire(id) }
    assertFalse(client.onEdt { host.isRecentlyClosed(id) })
    client.stop()
  }
}
