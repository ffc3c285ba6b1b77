/*
 * Checks the Close All Projects action on the thin client. With only one project open, the action
 * is hidden. Performed anyway, it ends the whole session with the user-closed message.
 */
package com.jetbrains.thinclient

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class ThinClientCloseAllProjectTest {
  @Test
  fun `Close All Projects shows only with several projects and ends the whole session`() {
    val client = TestClient()
    val project = client.project()
    val action = ActionManager.getInstance().getAction("CloseAllProjects")!!
    // The data context answers only the project key, with the client's project, and null for
    // everything else.
    val event = AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }, Presentation(), "test")
    client.onEdt { action.update(event) }
    assertFalse(event.presentation.isVisible)
    // Performed despite being hidden, the action still terminates the connection.
    client.onEdt { action.actionPerformed(event) }
    assertEquals("User closed All projects", client.terminalState().message)
    client.stop()
  }
}
