/*
 * Tests how the client handles projects. A project opened from the backend is registered as a
 * project entity and uses the test frontend editor manager. A local folder opened as a project is
 * refused with a message on standard output, and only the backend project stays open.
 */
package com.jetbrains.thinclient.project

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.project.ProjectEntities
import com.intellij.platform.project.projectId
import com.intellij.projectImport.ProjectOpenProcessor
import com.jetbrains.rdclient.fileEditors.TestFrontendFileEditorManager
import com.jetbrains.thinclient.TestClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

class ProjectLifecycleTest {
  @Test
  fun `a backend project gets its entity and the headless editor manager`() {
    val client = TestClient()
    val project = client.project()
    assertTrue(ProjectEntities.entities.containsKey(project.projectId()))
    assertTrue(FileEditorManager.getInstance(project) is TestFrontendFileEditorManager)
    client.stop()
  }

  @Test
  fun `a local folder is refused as a project`() {
    val client = TestClient()
    client.project()
    val folder = Files.createTempDirectory("local")
    val before = System.out
    val out = ByteArrayOutputStream()
    // Standard output is swapped for a buffer that catches the refusal message; the finally block
    // restores it even when the assertion fails.
    System.setOut(PrintStream(out, true))
    try {
      assertNull(runBlocking { ProjectOpenProcessor.openLocalProject(folder) })
    }
    finally {
      System.setOut(before)
    }
    // The printed text is passed as the assertion message, so a failure shows what was printed.
    assertTrue(out.toString().contains("[Cannot Open Project] Local projects cannot be opened in this client: $folder"), out.toString())
    // Only the project from client.project() is open; the refused folder added none.
    assertEquals(1, ProjectManager.getInstance().openProjects.size)
    client.stop()
  }
}
