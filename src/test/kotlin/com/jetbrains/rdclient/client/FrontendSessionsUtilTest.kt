/*
 * Checks the extension properties that lead from a project, or a data context, to the frontend's
 * app and project sessions, the protocol and the backend model. It also covers what a project
 * without a connection reports, and what the app session shows once the backend stops.
 */
package com.jetbrains.rdclient.client

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.util.application
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.connection.protocol
import com.jetbrains.thinclient.frontendAppSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Path

/**
 * This silences deprecation warnings from APIs used in these tests.
 */
@Suppress("DEPRECATION")
class FrontendSessionsUtilTest {
  @Test
  fun `the sessions of a connected project lead to its protocol and model`() {
    val client = TestClient()
    val project = client.project()
    client.onEdt {
      val projectSession = project.frontendProjectSession
      assertSame(frontendAppSession, projectSession.appSession)
      assertSame(project.protocol, projectSession.appSession.protocol)
      assertSame(project.protocol, projectSession.protocol)
      assertSame(client.backend.openSolutions.single(), projectSession.protocolModel)
      // A data context that answers only the PROJECT key resolves to the same project session.
      assertSame(projectSession, DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }.frontendProjectSession)
      // A data context with no data at all still yields the app session.
      assertSame(frontendAppSession, DataContext { null }.frontendAppSession)
      assertEquals(listOf(projectSession), frontendAppSession.projectSessions)
      // isConnectedAndResponsive gives a value that is read at once here, and it must be true
      // while the backend runs.
      assertTrue(frontendAppSession.isConnectedAndResponsive(project).value)
    }
    client.stop()
  }

  @Test
  fun `a project without a connection has no session or protocol, and a lost connection shows`() {
    val client = TestClient()
    client.project()
    // The app session is captured before the backend stops, because afterwards the session list is
    // empty.
    val appSession = client.onEdt { frontendAppSession }
    // This project is made directly, outside the client, so no session is attached to it.
    val local = ProjectImpl(Path.of("local"), "local")
    assertNull(local.frontendProjectSessionOrNull)
    // Asking for the protocol of such a project throws IllegalStateException with this exact
    // message.
    assertEquals("Protocol is not set", assertThrows<IllegalStateException> { local.protocol }.message)
    client.onEdt { client.backend.stop() }
    // Once the client reaches its terminal state, the captured session reports that it is not
    // connected, and no sessions remain.
    client.terminalState()
    assertFalse(appSession.isConnected.value)
    assertTrue(application.frontendSessions.isEmpty())
    client.stop()
  }
}
