/*
 * Checks each way a session can end: through the swapped CloseProject action, through a forced
 * disconnect, and when the backend stops. Each of these tests waits for terminalState and compares
 * its code with a ConnectionCode. Where the project must close too, it waits until none is open.
 * Another test checks that the close actions are the thin-client classes and that some action ids
 * are not registered.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.jetbrains.codeWithMe.model.codeWithMeConnectionExtModel
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.ThinClientCloseAllProject
import com.jetbrains.thinclient.ThinClientCloseProject
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DisconnectOnProjectClosingListenerTest {
  /**
   * The data context answers only PROJECT, matched by key name, and null for every other key. That
   * is enough for the close action to find the project.
   */
  private fun event(project: Project) =
    AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }, com.intellij.openapi.actionSystem.Presentation(), "test")

  @Test
  fun `closing the project tells the backend and ends the session`() {
    val client = TestClient()
    val project = client.project()
    val closed = mutableListOf<RdProjectId>()
    client.onEdt {
      // The subscription is made before the action runs, in the same EDT block, so the
      // closeProject signal is recorded.
      client.backend.protocol.codeWithMeConnectionExtModel.closeProject.advise(Lifetime.Eternal) { closed += it }
      ActionManager.getInstance().getAction("CloseProject")!!.actionPerformed(event(project))
    }
    val state = client.terminalState()
    assertEquals(ConnectionCode.CLIENT_DISCONNECTED.value, state.code)
    assertEquals("User closed the project: ${project.name}", state.message)
    // Exactly one close request, carrying the backend's project id.
    assertEquals(listOf(client.backend.projectId), closed)
    assertTrue(client.backend.openSolutions.isEmpty())
    client.stop()
  }

  @Test
  fun `the close actions are swapped and the unsupported actions are gone`() {
    val client = TestClient()
    val actions = ActionManager.getInstance()
    assertTrue(actions.getAction("CloseProject") is ThinClientCloseProject)
    assertEquals("Close Project", actions.getAction("CloseProject")!!.templatePresentation.text)
    assertTrue(actions.getAction("CloseAllProjects") is ThinClientCloseAllProject)
    // getAction gives null for an id that is not registered; the id is passed as the failure
    // message.
    for (id in listOf("InsertLiveTemplate", "SurroundWithLiveTemplate", "Move", "InvertBoolean", "ShowFilePath")) {
      assertNull(actions.getAction(id), id)
    }
    client.stop()
  }

  @Test
  fun `a forced disconnect closes the project and ends in the client disconnected state`() {
    val client = TestClient()
    client.project()
    client.onEdt { ForceDisconnectService.getInstance().disconnect.fire(Unit) }
    assertEquals(ConnectionCode.CLIENT_DISCONNECTED.value, client.terminalState().code)
    // The terminal state can arrive before the project closes, so this waits for the open project
    // list to empty.
    waitFor { ProjectManager.getInstance().openProjects.isEmpty().takeIf { it } }
    client.stop()
  }

  @Test
  fun `when the backend goes away the project closes and the connection has a problem`() {
    val client = TestClient()
    client.project()
    // Stops the backend on the EDT; the client then ends with CONNECTION_PROBLEM rather than
    // CLIENT_DISCONNECTED.
    client.onEdt { client.backend.stop() }
    assertEquals(ConnectionCode.CONNECTION_PROBLEM.value, client.terminalState().code)
    waitFor { ProjectManager.getInstance().openProjects.isEmpty().takeIf { it } }
    client.stop()
  }
}
