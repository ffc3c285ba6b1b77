/*
 * Checks the frontend's intention menu for a file on disk opened in a plain editor. The backend
 * offers two intentions, and the menu lists them in that order. Invoking the first one runs it on
 * the backend, where it shows up in executedIntentions. Building the menu again leaves the earlier
 * action unavailable.
 */
package com.jetbrains.rdclient.services.popups

import com.intellij.codeInsight.daemon.impl.ShowIntentionsPass
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class FrontendIntentionMenuContributorTest {
  @Test
  fun `Alt+Enter lists the backend's intentions, runs the chosen one there, and a new menu retires the old one`() {
    val client = TestClient()
    val path = Files.writeString(client.folder.resolve("A.txt"), "some text")
    val project = client.project()
    client.onEdt { client.backend.services.offerIntentions("Add import", "Rename file") }
    // The editor and the PSI file both come from the same virtual file, so the menu and the
    // actions see the same text.
    val (editor, file) = client.onEdt {
      val virtualFile = LocalFileSystem.getInstance().findFileByNioFile(path)!!
      EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(virtualFile)!!, project) to
        PsiManager.getInstance(project).findFile(virtualFile)!!
    }

    val menu = client.onEdt { ShowIntentionsPass.getActionsToShow(editor, file, 2) }
    assertEquals(listOf("Add import", "Rename file"), menu.intentionsToShow.map { it.action.text })
    val addImport = menu.intentionsToShow.first().action
    assertTrue(addImport.isAvailable(project, editor, file))
    client.onEdt { addImport.invoke(project, editor, file) }
    waitFor { client.backend.services.executedIntentions.takeIf { it == listOf("Add import") } }

    // Only the new menu matters here, so its result is dropped and the old action is checked.
    client.onEdt { ShowIntentionsPass.getActionsToShow(editor, file, 3) }
    assertFalse(addImport.isAvailable(project, editor, file))
    client.stop()
  }
}
