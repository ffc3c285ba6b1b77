/*
 * Checks that a project's IdeBackend is a connected RemoteBackend whose solution is the single one
 * the test backend opened. Running CloseProject then fires the solution's closingProjectBeforeSave
 * signal exactly once and leaves the backend disconnected.
 */
package com.jetbrains.rdclient.services

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ActionManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.RemoteBackend
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IdeBackendTest {
  @Test
  fun `a project's backend is its solution on the session's protocol, told before the project is saved and closed`() {
    val client = TestClient()
    val project = client.project()
    val backend = IdeBackend.getInstance(project)
    assertTrue(backend is RemoteBackend)
    assertSame(client.backend.openSolutions.single(), backend.solution)
    assertEquals("remote", backend.kind)
    assertTrue(backend.isConnected())

    var closingBeforeSave = 0
    client.onEdt { backend.solution.closingProjectBeforeSave.advise(Lifetime.Eternal) { closingBeforeSave++ } }
    client.onEdt {
      // The context answers only the PROJECT key, which is all CloseProject is given to find the
      // project to close.
      val event = AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }, Presentation(), "test")
      ActionManager.getInstance().getAction("CloseProject")!!.actionPerformed(event)
    }
    client.terminalState()
    // The count is polled, because the signal may come after the action returns; it must settle at
    // exactly 1.
    waitFor { (closingBeforeSave == 1).takeIf { it } }
    assertFalse(backend.isConnected())
    client.stop()
  }
}
