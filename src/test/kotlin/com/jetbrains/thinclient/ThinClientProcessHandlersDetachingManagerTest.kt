/*
 * Checks that closing a project with the CloseProject action detaches the process handlers still
 * running for that project. Handlers that have already terminated, or that belong to another
 * project, are left as they are. The action runs on the EDT with a data context that answers only
 * the project key. The handlers' flags are read after the client's terminalState call.
 */
package com.jetbrains.thinclient

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.impl.ProjectImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThinClientProcessHandlersDetachingManagerTest {
  @Test
  fun `closing the project detaches its running processes, not those that already ended or belong to another project`() {
    val client = TestClient()
    val project = client.project()
    val running = ThinClientFakeProcessHandler(project)
    val ended = ThinClientFakeProcessHandler(project)
    // Terminating with 0 before the close makes this handler one that has already ended, and the
    // later check shows that its exit code is kept.
    ended.onProcessTerminated(0)
    // A process of another open project keeps its handler.
    val ofOtherProject = ThinClientFakeProcessHandler(ProjectImpl(client.folder, "other", clientParts = false))

    client.onEdt {
      // Every key other than the project name resolves to null, so the action can find only the
      // project.
      val event = AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }, Presentation(), "test")
      ActionManager.getInstance().getAction("CloseProject")!!.actionPerformed(event)
    }
    client.terminalState()
    // A detached handler is not counted as terminated, which sets it apart from the destroyed
    // handler below.
    assertTrue(running.isProcessDetached)
    assertFalse(running.isProcessTerminated)
    assertFalse(ended.isProcessDetached)
    assertFalse(ofOtherProject.isProcessDetached)
    assertEquals(0, ended.exitCode)

    // Destroying a handler ends it with -1 instead of detaching it.
    val destroyed = ThinClientFakeProcessHandler(project)
    destroyed.destroyProcess()
    assertEquals(-1, destroyed.exitCode)
    client.stop()
  }
}
