/*
 * Tests navigation that the backend drives, through a navigation console and Search Everywhere.
 * The Go to File test writes files, compares the console's one-line result, then selects the first
 * entry and checks that its editor opens with the file's text. The second test defines a Search
 * Everywhere tab from the backend and reads the popup's tab names before and after the backend's
 * model removes it.
 */
package com.jetbrains.thinclient.goto_

import com.intellij.ide.actions.searcheverywhere.SearchEverywhereManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.file
import com.jetbrains.codeWithMe.model.searchEverywhereModel
import com.jetbrains.rdclient.client.frontendProjectSessionOrNull
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.navigationConsole
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** N6, N7: Go to File through the backend's goto model, and the Search Everywhere tabs the backend defines. */
class ThinClientGotoContributorsTest {
  /**
   * JUnit Jupiter makes a new instance for each test, so each test has its own client, stopped in
   * stop().
   */
  private val client: TestClient = editorsClient()
  private val navigation = client.navigationConsole()

  @AfterEach
  fun stop() = client.stop()

  @Test
  fun `go to file finds the files by a part of their name, and choosing one opens it`() {
    Files.createDirectories(client.folder.resolve("src"))
    Files.writeString(client.folder.resolve("src/Main.kt"), "fun main() {}\n")
    Files.writeString(client.folder.resolve("Domain.txt"), "")
    Files.writeString(client.folder.resolve("Other.kt"), "")
    val project = client.project()
    // "main" matches Main.kt, shown with its folder src, and Domain.txt, which holds "main"
    // ignoring case; Other.kt does not match.
    assertEquals("Goto 'main': Main.kt src, Domain.txt", navigation.command("goto main"))
    // Index 0 is Main.kt, the first entry in the result above.
    client.onEdt { SearchEverywhereManager.getInstance(project).currentPopup!!.select(0) }
    // Polls until the selected editor is Main.kt's, since it opens asynchronously.
    val editor = waitFor { (FileEditorManager.getInstance(project).selectedEditor as? TextEditor)?.takeIf { it.file?.name == "Main.kt" } }
    assertEquals("fun main() {}\n", client.onEdt { editor.editor.document.text })
  }

  @Test
  fun `a tab the backend defines shows in Search Everywhere until the backend removes it`() {
    val project = client.project()
    client.onEdt { client.backend.navigation.searchEverywhereTab("TodoSearch", "Todos") }
    // Opens Search Everywhere with a data context that holds only the project, reads its tab
    // names, and cancels the popup so the next call can show it again.
    fun tabs() = client.onEdt {
      val event = AnActionEvent.createFromDataContext("", null) { if (CommonDataKeys.PROJECT.`is`(it)) project else null }
      SearchEverywhereManager.getInstance(project).show(null, event).contributors.map { it.getGroupName() }.also {
        SearchEverywhereManager.getInstance(project).currentPopup!!.cancel()
      }
    }
    assertEquals(true, "Todos" in tabs())
    // Removing the id from the backend's contributor map removes the tab.
    client.onEdt { project.frontendProjectSessionOrNull!!.protocolModel.searchEverywhereModel.contributors.remove("TodoSearch") }
    assertEquals(false, "Todos" in tabs())
  }
}
