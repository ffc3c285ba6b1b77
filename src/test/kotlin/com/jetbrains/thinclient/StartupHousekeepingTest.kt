/*
 * Checks startup side effects on the client. With a project per process, opening a project writes
 * the home path to a ".home" file in the log folder. Creating a progress window hides the splash,
 * and the Editors trace scenario includes all of the Documents categories. The empty editor area
 * shows the message of the first registered customizer that applies.
 */
package com.jetbrains.thinclient

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.fileEditor.impl.EditorEmptyTextPainter
import com.intellij.openapi.progress.util.ProgressWindow
import com.intellij.platform.ide.bootstrap.Splash
import com.jetbrains.rd.platform.diagnostics.RdLogTraceScenarios
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import javax.swing.JComponent
import javax.swing.JPanel

class StartupHousekeepingTest {
  @Test
  fun `with a project per process, opening a project leaves the home path in the log folder`() {
    // Set before the client starts, because the check below depends on it.
    System.setProperty("idea.process.per.project", "true")
    val client = TestClient()
    client.project()
    val pointer = PathManager.getLogDir().resolve(".home")
    // Waits for the file because it is written after the project opens, not with it.
    waitFor { Files.exists(pointer).takeIf { it } }
    assertEquals(PathManager.getHomeDir().toString(), Files.readString(pointer))
    client.stop()
  }

  @Test
  fun `a progress window hides the splash, and the trace scenarios carry the client's categories`() {
    val client = TestClient()
    assertTrue(Splash.isShowing)
    // Constructing the window alone is enough to hide the splash.
    ProgressWindow("Loading")
    assertFalse(Splash.isShowing)
    assertTrue("#com.jetbrains.thinclient.document" in RdLogTraceScenarios.Documents.categories)
    assertTrue(RdLogTraceScenarios.Editors.categories.containsAll(RdLogTraceScenarios.Documents.categories))
    client.stop()
  }

  @Test
  fun `the empty editor area starts with the first applicable customizer's message`() {
    val client = TestClient()
    val painter = EditorEmptyTextPainter.getInstance()
    assertTrue(painter is ThinClientEditorEmptyTextPainter)
    // With no customizer registered, the painter shows these five default lines.
    assertEquals(listOf("Search Everywhere Double Shift", "Project View", "Go to File", "Recent Files", "Navigation Bar"), painter.paintEmptyText(JPanel()))
    // Registered in this order: one that does not apply, then two that do; the first one that
    // applies wins, so "second" is never shown.
    for ((applicable, message) in listOf(false to "not shown", true to "Workspace ready", true to "second")) {
      ExtensionsArea.registerExtension(ThinClientEditorEmptyTextCustomizer.EP_NAME.name) {
        object : ThinClientEditorEmptyTextCustomizer {
          override fun isApplicable() = applicable
          override fun getWorkspaceMessage(splitters: JComponent) = message
        }
      }
    }
    assertEquals("Workspace ready", painter.paintEmptyText(JPanel()).first())
    client.stop()
  }
}
