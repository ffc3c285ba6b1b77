/*
 * Tests two ways the frontend's editors follow the backend. In the first, navigation requested
 * through the frontend service is carried out by the backend, which selects an editor with the
 * caret at the requested offset. In the second, every project is closed and the client connects
 * again; the new project must reopen the earlier editors in their order, with their carets and the
 * same selection. The second test sets the link type system property before the client is built,
 * because the restore depends on it.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.file
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteDev.ui.ConnectionManager
import com.intellij.util.application
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** D16: navigation through the backend, and the editors of a project reopened after a reconnect (through C9's reconnect storage). */
class EditorRestoreReconnectListenerTest {
  @Test
  fun `the backend opens the file the frontend navigates to, with the caret at the offset`() {
    val client = editorsClient()
    client.openEditor("a.txt", "a")
    Files.writeString(client.folder.resolve("b.txt"), "0123456789")
    val project = client.project()
    // The path is relative to the project folder. The wait below ends only once the selected
    // editor is b.txt, so it covers the whole trip through the backend.
    client.onEdt { project.service<FrontendGuestNavigationService>().navigateViaBackend("b.txt", 4) }
    val editor = waitFor { (FileEditorManager.getInstance(project).selectedEditor as? TextEditor)?.editor?.takeIf { it.virtualFile?.name == "b.txt" } }
    // The caret can settle after the editor appears, hence a separate wait; offset 4 is just
    // before the character '4' in "0123456789".
    waitFor { editor.caretModel.offset.takeIf { it == 4 } }
    client.stop()
  }

  @Test
  fun `after a reconnect the editors of the project open again, the one selected last, each with its caret`() {
    // A guest's editors are restored; the controller (a remote-development link) restores none.
    System.setProperty("backend.link.type", "code_with_me")
    val client = editorsClient()
    val a = client.openEditor("a.txt", "first file")
    val b = client.openEditor("b.txt", "second file")
    // The console's caret command moves b.txt to 7, while a.txt's caret is set directly to 5, so
    // each restored editor has its own offset to check.
    client.console("caret 7")
    client.onEdt { a.caretModel.moveToOffset(5) }
    val first = client.project()
    // Closing every open project ends the first session, so the project obtained after
    // reconnecting must be a new instance, which assertNotSame checks.
    client.onEdt { ProjectManager.getInstance().openProjects.forEach { ProjectManagerEx.getInstanceEx().saveAndForceCloseProject(it) } }
    client.terminalState()

    client.onEdt { client.backend.serve() }
    // The backend serves again and the connection manager joins through its join link, the same
    // route a user takes to reconnect; the callback is ignored.
    application.service<ConnectionManager>().connect("user", client.backend.joinLink) {}
    val second = client.project()
    assertNotSame(first, second)
    val manager = FileEditorManager.getInstance(second)
    // Open files are compared as an ordered list, so a restore that reopened b.txt before a.txt
    // would keep this wait running.
    waitFor { manager.openFiles.map { it.name }.takeIf { it == listOf("a.txt", "b.txt") } }
    // The editors are captured once; the waits below poll their carets, because the restore may
    // still be moving them.
    val editors = client.onEdt { manager.allEditors.filterIsInstance<TextEditor>().associate { it.file!!.name to it.editor } }
    waitFor { editors.getValue("b.txt").caretModel.offset.takeIf { it == 7 } }
    waitFor { editors.getValue("a.txt").caretModel.offset.takeIf { it == 5 } }
    // b.txt was opened last and so was selected when the session ended; it must be the selected
    // editor again.
    assertEquals("b.txt", client.onEdt { manager.selectedEditor?.file?.name })
    client.stop()
  }
}
