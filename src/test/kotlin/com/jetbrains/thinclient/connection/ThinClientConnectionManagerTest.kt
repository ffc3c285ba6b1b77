/*
 * Checks how a client joins and how a failed join ends. The first test passes a
 * ClientSessionListener to TestClient, which records each callback in order. It then checks that
 * the project is named after the client's folder and is bound to the backend's project id and
 * models. The second test connects to a port where nothing listens and expects the terminal
 * CONNECTION_PROBLEM state.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import com.intellij.remoteDev.ui.ConnectionManager
import com.intellij.util.application
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.net.URI

class ThinClientConnectionManagerTest {
  @Test
  fun `a join link connects, tells the session listeners and opens the backend's project`() {
    // Records the callbacks in order; the expected order is the app session first, then the
    // project session.
    val told = mutableListOf<String>()
    val client = TestClient(listener = object : ClientSessionListener {
      override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
        told += "app"
      }

      override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
        told += "project ${session.project.name}"
      }
    })
    val project = client.project()
    val name = client.folder.fileName.toString()
    // The listener may be called after project() returns, so this waits until both entries are
    // there.
    waitFor { told.takeIf { it.size == 2 } }
    client.onEdt {
      assertEquals(name, project.name)
      assertEquals(client.backend.projectId, project.getRdProjectId())
      // assertSame compares identity: the frontend session's protocol model must be the backend's
      // only open solution.
      assertSame(client.backend.openSolutions.single(), project.frontendProjectSession.protocolModel)
      assertSame(client.backend.protocol.solutionModel, project.protocol.solutionModel)
    }
    assertEquals(listOf("app", "project $name"), told)
    assertEquals(ConnectionStateKind.Connected, client.state())
    client.stop()
  }

  @Test
  fun `a link that no backend listens at ends in the connection problem state`() {
    val client = TestClient()
    client.project()
    // Nothing listens on port 1, so the connection attempt fails; the callback passed to connect
    // is empty.
    application.service<ConnectionManager>().connect("user", URI("tcp://localhost:1#type=split")) {}
    assertEquals(ConnectionCode.CONNECTION_PROBLEM.value, client.terminalState().code)
    client.stop()
  }
}
