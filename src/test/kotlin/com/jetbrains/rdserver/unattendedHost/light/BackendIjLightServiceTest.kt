/*
 * Tests the light mode of a backend. The first test runs the light-host command twice: once
 * outside remote-development host mode, where it fails and the light flag stays off, and once
 * inside AppMode.runAsRemoteDevHost, where it succeeds and sets the flag. The second test sends a
 * light project request over the protocol. It then checks that the single project that opens
 * carries the request's two ids.
 */
package com.jetbrains.rdserver.unattendedHost.light

import com.intellij.ide.CliResult
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.projectId
import com.jetbrains.rd.ide.model.IjLightProjectRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.ijLightModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdserver.startup.isRdLightBackend
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class BackendIjLightServiceTest {
  @Test
  fun `the light-host command works only on a remote development host`() {
    val client = TestClient()
    // single fails the test unless exactly one registered starter is an IjLightHostStarter.
    val starter = ExtensionPointName<ModernApplicationStarter>("com.intellij.appStarter").extensionList.single { it is IjLightHostStarter }
    // Outside host mode the command ends with exit code 1 and leaves the flag unset.
    assertEquals(1, runBlocking { starter.processExternalCommandLine(emptyList(), null) }.exitCode)
    assertFalse(service<BackendIjLightService>().isIjLightBackend)
    assertEquals(CliResult.OK, AppMode.runAsRemoteDevHost { runBlocking { starter.processExternalCommandLine(emptyList(), null) } })
    assertTrue(service<BackendIjLightService>().isIjLightBackend)
    client.stop()
  }

  @Test
  fun `a light client's project opens on the host under the client's ids, alone`() {
    val client = TestClient()
    client.project()
    val folder = Files.createTempDirectory("light")
    // The request names the folder to open, the protocol project id and the kernel project id that
    // the opened project must carry.
    val request = IjLightProjectRequest(folder.toString(), RdProjectId("light:1"), "kernel-1")
    assertTrue(client.backend.protocol.ijLightModel.initLightProject.sync(request, null))
    // singleOrNull gives null while zero or several projects are open, so this waits until exactly
    // one is open.
    val project = waitFor { ProjectManager.getInstance().openProjects.singleOrNull() }
    assertEquals(RdProjectId("light:1"), project.getRdProjectId())
    assertEquals(ProjectId("kernel-1"), project.projectId())
    // Here the client's own project was the host's pre-existing one: closing it ended the session,
    // and the light mode of the project ends with the session.
    waitFor { project.isRdLightBackend().not().takeIf { it } }
    client.stop()
  }
}
