/*
 * Checks the two-way link between the backend's tool windows and the frontend's ToolWindowManager.
 * A console command makes the backend register a tool window named Build. The test waits for the
 * frontend to show it, then hides it on the frontend and checks that the backend model records the
 * Hidden state. Removing the entry from the backend's availableToolWindows map must then
 * unregister the frontend tool window.
 */
package com.jetbrains.thinclient.toolWindow

import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.getToolWindowModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import standin.ConsoleUi

class FrontendToolWindowHostTest {
  @Test
  fun `a tool window the backend opens shows its tab here, hiding it tells the backend, and removing it closes it`() {
    val client = TestClient()
    val project = client.project()
    ConsoleUi(client.client).command("backend toolwindow Build Build output")
    // The tool window appears asynchronously, so the lookup is retried until it gives a value.
    val toolWindow = waitFor { ToolWindowManager.getInstance(project).getToolWindow("Build") }
    client.onEdt {
      // Stripe title, visibility and content names go into one list, so a single assertion reports
      // all three together.
      assertEquals(listOf("Build output", true, listOf("Build output")),
                   listOf(toolWindow.stripeTitle, toolWindow.isVisible, toolWindow.contentManager.contents.map { it.displayName }))
    }

    val model = client.backend.openSolutions.single().getToolWindowModel()
    // The backend-side tool window whose state the frontend must update. Its key matches the id
    // given in the console command.
    val beToolWindow = model.availableToolWindows.getValue("Build").toolWindow
    client.onEdt { toolWindow.hide() }
    // The state is read without waiting, right after the hide has run on the EDT.
    assertEquals(BeToolWindowState.Hidden, beToolWindow.state.valueOrNull)

    client.onEdt { model.availableToolWindows.remove("Build") }
    // Once the backend map entry is gone, looking up the same id on the frontend gives null.
    assertNull(client.onEdt { ToolWindowManager.getInstance(project).getToolWindow("Build") })
    client.stop()
  }
}
