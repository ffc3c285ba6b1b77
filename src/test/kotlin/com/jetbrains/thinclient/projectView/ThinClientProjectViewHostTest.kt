/*
 * Checks that the backend's project view pane joins the client's project view and lists the
 * client's folder with directories before files. withFiles writes a src directory holding Main.kt
 * and a README.md at the top. pane opens the project and waits until a pane with the backend's
 * pane id appears.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.codeWithMe.model.RdProjectViewAsyncPane
import com.jetbrains.codeWithMe.model.RdProjectViewSelectByPath
import com.jetbrains.codeWithMe.model.projectViewModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.BackendUi
import standin.ConsoleUi
import java.nio.file.Files

class ThinClientProjectViewHostTest {
  private fun TestClient.withFiles(): TestClient {
    Files.createDirectories(folder.resolve("src"))
    Files.writeString(folder.resolve("src/Main.kt"), "fun main() {}\n")
    Files.writeString(folder.resolve("README.md"), "hello\n")
    return this
  }

  private fun TestClient.pane(): ThinClientProjectViewPane {
    val project = project()
    return waitFor { ProjectView.getInstance(project).getProjectViewPaneById(BackendUi.PANE_ID) as? ThinClientProjectViewPane }
  }

  @Test
  fun `the backend's pane joins the project view and shows the folder's files, directories first`() {
    val client = TestClient().withFiles()
    val pane = client.pane()
    assertEquals("Project", pane.title)
    val lines = ConsoleUi(client.client).tree()
    // The first tree line is dropped; the rest lists the folder, then src and Main.kt, then
    // README.md, each level indented two spaces more.
    assertEquals(listOf("  " + client.folder.fileName, "    src", "      Main.kt", "    README.md"), lines.drop(1))
    val project = client.project()
    // The host is asked on the UI thread whether it is ready, after the tree has been shown.
    assertTrue(client.onEdt { ThinClientProjectViewHost.getInstance(project).isReady() })
    client.stop()
  }
}
