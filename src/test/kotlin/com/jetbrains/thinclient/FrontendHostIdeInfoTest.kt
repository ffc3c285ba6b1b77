/*
 * Checks that the frontend learns the host's product and system for update checks. It waits for
 * the first host info, compares the update request parameters built from it, then sets new info on
 * the protocol model. The new values must replace the old ones for both the service and the
 * parameters.
 */
package com.jetbrains.thinclient

import com.intellij.frontend.HostIdeInfoService
import com.intellij.frontend.HostInfo
import com.intellij.openapi.components.service
import com.intellij.openapi.updateSettings.impl.UpdateRequestParametersContributor
import com.jetbrains.rd.ide.model.HostIdeInfo
import com.jetbrains.rd.ide.model.HostInfoModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FrontendHostIdeInfoTest {
  @Test
  fun `update checks learn the backend's product and system, and the latest info wins`() {
    val client = TestClient()
    client.project()
    val os = System.getProperty("os.name")
    val version = System.getProperty("os.version")
    // Waits until the service has host info, because it arrives over the protocol after the
    // project opens.
    assertEquals(HostInfo("BE", os, version), waitFor { service<HostIdeInfoService>().getHostInfo() })
    assertEquals(mapOf("was_light" to "false", "host.os" to "$os $version", "host.product" to "BE", "host.type" to "SPLIT"),
                 UpdateRequestParametersContributor.updateRequestParameters())

    client.onEdt {
      // Set on the EDT through the same model extension, so the service sees the new value without
      // a wait.
      client.backend.protocol.getOrCreateExtension(HostInfoModel::class, ::HostInfoModel).hostIdeInfo.set(HostIdeInfo("XY", "Linux", "6.1", "trial"))
    }
    assertEquals(HostInfo("XY", "Linux", "6.1"), service<HostIdeInfoService>().getHostInfo())
    // The fourth field of HostIdeInfo appears as the host.metadata parameter.
    assertEquals("trial", UpdateRequestParametersContributor.updateRequestParameters()["host.metadata"])
    client.stop()
  }
}
