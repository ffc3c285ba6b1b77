package com.jetbrains.thinclient.connection

import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.frontend.split.connection.FrontendReconnectListener
import com.intellij.remoteDev.ui.ConnectionManager
import com.intellij.util.application
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Test

class ThinClientReconnectionDataStorageTest {
  private class CountingListener : FrontendReconnectListener<Int> {
    var stored = 0
    val applied = mutableListOf<Int>()

    override fun storeData(project: Project): Int = ++stored

    override fun applyData(project: Project, data: Int) {
      applied += data
    }
  }

  private class FailingListener : FrontendReconnectListener<Int> {
    override fun storeData(project: Project): Int = error("cannot store")
    override fun applyData(project: Project, data: Int) = error("nothing was stored")
  }

  @Test
  fun `what a project stores when it closes is applied when it opens again`() {
    val listener = CountingListener()
    val client = TestClient()
    ExtensionsArea.registerExtension(FrontendReconnectListener.EP_NAME.name) { FailingListener() }
    ExtensionsArea.registerExtension(FrontendReconnectListener.EP_NAME.name) { listener }
    val first = client.project()
    client.onEdt { ProjectManager.getInstance().openProjects.forEach { com.intellij.openapi.project.ex.ProjectManagerEx.getInstanceEx().saveAndForceCloseProject(it) } }
    client.terminalState()
    assertEquals(listOf<Int>(), listener.applied)

    client.onEdt { client.backend.serve() }
    application.service<ConnectionManager>().connect("user", client.backend.joinLink) {}
    val second = client.project()
    assertNotSame(first, second)
    waitFor { listener.applied.takeIf { it.isNotEmpty() } }
    assertEquals(listOf(1), listener.applied)
    // The failing listener is logged and left out.
    client.stop(expectedErrors = 1)
  }
}
