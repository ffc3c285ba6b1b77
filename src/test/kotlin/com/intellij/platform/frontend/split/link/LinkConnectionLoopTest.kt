package com.intellij.platform.frontend.split.link

import com.intellij.openapi.project.ProjectManager
import com.intellij.util.application
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.connection.ForceDisconnectService
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.ConnectException
import java.net.URI

class LinkConnectionLoopTest {
  @Test
  fun `the loop reports a failed first attempt, connects to the next link and ends when closed`() {
    val client = TestClient()
    client.project()
    client.onEdt { ForceDisconnectService.getInstance().disconnect.fire(Unit) }
    client.terminalState()
    client.onEdt { client.backend.serve() }

    val failures = mutableListOf<Pair<Throwable, Boolean>>()
    val loop = ConnectionFlowManager.getInstance().createConnectionLoop("user", object : LinkConnectionHandling {
      override suspend fun handleConnectionFailure(e: Throwable, isInitialConnection: Boolean) {
        failures += e to isInitialConnection
      }

      override fun terminate() {}
    })
    val running = (application as com.intellij.serviceContainer.ComponentManagerImpl).coroutineScope.launch {
      loop.runConnectionTrackerLoop(this)
    }
    runBlocking { loop.newConnection(URI("tcp://localhost:1#type=split")) }
    waitFor { failures.singleOrNull() }
    assertEquals(true to true, (failures.single().first.cause is ConnectException) to failures.single().second)

    runBlocking { loop.newConnection(client.backend.joinLink) }
    client.project()
    loop.requestDisconnect(false)
    waitFor { ProjectManager.getInstance().openProjects.isEmpty().takeIf { it } }
    loop.requestDisconnect(true)
    runBlocking { running.join() }
    client.stop()
  }
}
