/*
 * Opens one 200-line editor and makes the backend move its caret, scroll it and navigate to a
 * place in its file by file id. After each request the test polls the frontend editor until the
 * effect shows. After the caret move it also checks that the synchronizer's caretModelVersion grew
 * by one.
 */
package com.jetbrains.rdclient.editors.patchItemHandlers

import com.jetbrains.rd.ide.model.NavigationByFileId
import com.jetbrains.rd.ide.model.projectDocumentOperationModel
import com.jetbrains.rdclient.client.frontendProjectSessionOrNull
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.document.editorSynchronizer
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.fs.ThinClientVirtualFile
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** D4: the backend's caret, scrolling and focus requests reach the editor through the patch handlers. */
class EditorPatchHandlersTest {
  @Test
  fun `the backend moves the caret, scrolls the editor and puts the caret at a navigated place`() {
    val client = editorsClient()
    val text = (1..200).joinToString("\n") { "line $it" }
    val editor = client.openEditor("long.txt", text)
    val id = client.onEdt { editor.textControlId!! }
    val versionBefore = client.onEdt { editor.editorSynchronizer!!.version }

    client.onEdt { client.backend.documents.moveCaret(id, 12) }
    waitFor { editor.caretModel.offset.takeIf { it == 12 } }
    assertEquals(versionBefore.caretModelVersion + 1, client.onEdt { editor.editorSynchronizer!!.version.caretModelVersion })

    val far = text.indexOf("line 150")
    client.onEdt { client.backend.documents.scrollTo(id, far) }
    waitFor { editor.scrollingModel.visibleArea.y.takeIf { it > 0 } }
    assertTrue(client.onEdt { editor.scrollingModel.visibleArea.contains(0, 149 * editor.lineHeight) })

    val fileId = client.onEdt { (editor.virtualFile as ThinClientVirtualFile).fileId }
    val project = client.project()
    // The event is fired on the project's protocol model as if it came from the backend; the test
    // then waits for the caret to land at offset 30.
    client.onEdt { project.frontendProjectSessionOrNull!!.protocolModel.projectDocumentOperationModel.navigate.fire(NavigationByFileId(fileId, 30, null)) }
    waitFor { editor.caretModel.offset.takeIf { it == 30 } }
    client.stop()
  }
}
