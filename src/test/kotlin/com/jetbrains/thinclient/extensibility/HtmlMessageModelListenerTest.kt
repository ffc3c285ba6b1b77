/*
 * Checks that an HTML message from the backend opens an HTML editor tab in the project when its
 * place is Editor, and opens no tab when its place is Balloon.
 */
package com.jetbrains.thinclient.extensibility

import com.intellij.openapi.fileEditor.impl.HTMLEditorProvider
import com.jetbrains.codeWithMe.model.HtmlMessagePlace
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HtmlMessageModelListenerTest {
  @Test
  fun `an HTML message for the editor opens a tab in the project, one as a message opens none`() {
    val client = TestClient()
    val project = client.project()
    // The project's session hears the backend's messages once it has started.
    val tab = waitFor {
      // The message is sent again on each try, so the wait keeps resending until the session is
      // listening and a tab opens.
      client.backend.unattended.showHtmlMessage("Release notes", "<h1>New</h1>", HtmlMessagePlace.Editor)
      HTMLEditorProvider.opened.firstOrNull()
    }
    assertEquals(listOf(project, "Release notes", "<h1>New</h1>"), listOf(tab.project, tab.title, tab.html))
    client.onEdt { client.backend.unattended.showHtmlMessage("Note", "<p>Saved</p>", HtmlMessagePlace.Balloon) }
    // The count is still one, so the balloon message added no tab.
    assertEquals(1, HTMLEditorProvider.opened.size)
    client.stop()
  }
}
