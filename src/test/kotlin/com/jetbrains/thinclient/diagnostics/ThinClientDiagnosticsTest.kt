/*
 * Feeds latency reports to the project's diagnostics service and checks the resulting
 * networkLatency states. A report of 42 reads Connected(42). With no news for the 200 ms stale
 * timeout, the state becomes NoValueFromGateway and keeps 42. A negative report gives
 * NoConnectionToHost.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.platform.frontend.split.connection.config.ClientConnectionConfiguration
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.time.Duration.Companion.milliseconds

class ThinClientDiagnosticsTest {
  @Test
  fun `the network latency is shown as reported, turns stale without news, and a negative report means no host`() {
    val client = TestClient()
    val project = client.project()
    val diagnostics = client.onEdt { ThinClientDiagnosticsService.getInstance(project) }
    assertEquals(ThinClientNetworkLatency.NotInitialized, diagnostics.networkLatency.value)
    // A short timeout makes the stale state arrive within the wait below.
    ClientConnectionConfiguration.diagnosticServiceStaleNetworkLatencyValueTimeout.value = 200.milliseconds
    diagnostics.reportNetworkLatency(42)
    assertEquals(ThinClientNetworkLatency.Connected(42), diagnostics.networkLatency.value)
    assertEquals("Network latency: 42 ms", diagnostics.networkLatency.value.asString())
    // The stale state keeps the last reported value, 42.
    assertEquals(ThinClientNetworkLatency.NoValueFromGateway(42), waitFor { diagnostics.networkLatency.value as? ThinClientNetworkLatency.NoValueFromGateway })

    diagnostics.reportNetworkLatency(-1)
    assertEquals(ThinClientNetworkLatency.NoConnectionToHost, diagnostics.networkLatency.value)
    client.stop()
  }
}
