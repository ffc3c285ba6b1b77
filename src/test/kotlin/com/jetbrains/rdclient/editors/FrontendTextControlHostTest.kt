/*
 * Tests that an editor opened on the frontend is registered with the backend's text control model.
 * The first test gets the editor's text control id and finds the editor in FrontendTextControlHost
 * under that id. It then moves the caret from the console and waits for the backend to report it.
 * Last, it closes the tab and checks that the editor, the backend's document entry and the host's
 * record of the editor are all gone. The second test opens a second editor on the same document
 * through EditorFactory and checks its tab index and the caret version.
 */
package com.jetbrains.rdclient.editors

import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rdclient.client.frontendProjectSessionOrNull
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.document.textControlModel
import com.jetbrains.rdclient.document.editorSynchronizer
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** D3: an editor is bound to the backend's text control of its tab; carets go to the backend, closing releases both. */
class FrontendTextControlHostTest {
  @Test
  fun `the editor of a tab is bound to its text control, its caret reaches the backend and closing the tab releases both`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello world")
    // textControlId may be null here, so it is asserted non-null before the `!!` uses below.
    val id = client.onEdt { editor.textControlId }
    assertNotNull(id)
    val project = client.project()
    // The host is looked up per application session, reached through the project's frontend
    // session; `!!` fails the test if the project has none.
    val host = client.onEdt { FrontendTextControlHost.getInstance(project.frontendProjectSessionOrNull!!.appSession) }
    assertEquals(editor, client.onEdt { host.currentOpenedEditors[id] })
    assertTrue(client.onEdt { editor.textControlModel!!.isVisible.value })

    client.console("caret 6")
    // waitFor keeps polling while the lambda gives null; takeIf turns any caret state other than
    // one caret at offset 6 into null.
    waitFor { client.backend.documents.caretsOf(id!!)?.takeIf { state -> state.carets.single().offset.offset == 6 } }

    // The documents map is taken before closing so the same map can be checked afterwards for the
    // removed entry.
    val documents = client.backend.protocol.documentsOperationModel.documents
    client.onEdt { FileEditorManager.getInstance(project).closeFile(editor.virtualFile!!) }
    assertTrue(client.onEdt { editor.isDisposed })
    assertNull(client.onEdt { documents[id!!.documentId] })
    // The host still knows the id after closing, as recently closed, even though the editor is
    // gone.
    assertTrue(client.onEdt { host.isRecentlyClosed(id!!) })
    client.stop()
  }

  @Test
  fun `a second editor of the same document gets the next tab index, and the first caret change wins a new editor version`() {
    val client = editorsClient()
    val first = client.openEditor("a.txt", "text")
    val project = client.project()
    val second = client.onEdt {
      com.intellij.openapi.editor.EditorFactory.getInstance().createEditor(first.document, project, com.intellij.openapi.editor.EditorKind.MAIN_EDITOR)
    }
    val firstId = client.onEdt { first.textControlId!! }
    val secondId = client.onEdt { second.textControlId!! }
    // A second editor on the same document gets the next tab index: a first index of 0 gives the
    // second one 1.
    assertEquals(firstId.tabIndex + 1, secondId.tabIndex)
    val synchronizer = client.onEdt { second.editorSynchronizer!! }
    // Snapshot of the synchronizer's version, compared after one caret move.
    val before = synchronizer.version
    client.onEdt { second.caretModel.moveToOffset(2) }
    // There is no waitFor here, so the caret move must raise caretModelVersion by exactly one
    // before moveToOffset returns.
    assertEquals(before.caretModelVersion + 1, synchronizer.version.caretModelVersion)
    client.onEdt { com.intellij.openapi.editor.EditorFactory.getInstance().releaseEditor(second) }
    // After release, the backend's entry for the shared document no longer lists the second
    // editor's text control.
    assertFalse(client.onEdt { client.backend.protocol.documentsOperationModel.documents[firstId.documentId]!!.textControls.containsKey(secondId) })
    client.stop()
  }
}
