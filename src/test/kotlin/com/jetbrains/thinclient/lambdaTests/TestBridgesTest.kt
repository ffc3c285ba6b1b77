/*
 * Checks the lambda and distributed test bridges that the client sets up when both test-mode
 * properties are on. The properties are set before each test and cleared after it, so the client
 * has to be created inside the test. While connected, the backend's sync calls complete and each
 * bridge's syncProtocolEvents returns. Once disconnected, the sync returns without calling the
 * remote handler.
 */
package com.jetbrains.thinclient.lambdaTests

import com.intellij.openapi.components.service
import com.intellij.remoteDev.tests.DistributedTestBridge
import com.intellij.remoteDev.tests.LambdaTestBridge
import com.intellij.remoteDev.tests.modelGenerated.getDistributedTestBridgeModel
import com.intellij.remoteDev.tests.modelGenerated.lambdaTestBridgeModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class TestBridgesTest {
  @BeforeEach
  fun testMode() {
    // These must be set before TestClient is created, since the bridges are set up along with the
    // client.
    System.setProperty("idea.lambda.test.mode", "true")
    System.setProperty("idea.distributed.test.mode", "true")
  }

  @AfterEach
  fun noTestMode() {
    System.clearProperty("idea.lambda.test.mode")
    System.clearProperty("idea.distributed.test.mode")
  }

  @Test
  fun `in test mode the client answers the test host's sync call, and its own sync waits for the host while connected`() {
    val client = TestClient()
    client.project()
    val lambda = client.backend.protocol.lambdaTestBridgeModel
    val distributed = client.backend.protocol.getDistributedTestBridgeModel()
    runBlocking {
      // The timeout turns a hang in any of the four syncs into a failure after 5 seconds instead
      // of a stuck test.
      withTimeout(5_000) {
        lambda.syncCall.startSuspending(Lifetime.Eternal, Unit)
        distributed.syncCall.startSuspending(Lifetime.Eternal, Unit)
        service<LambdaTestBridge>().syncProtocolEvents()
        service<DistributedTestBridge>().syncProtocolEvents()
      }
    }

    // Not connected: the sync is skipped at once.
    lambda.connected.value = false
    distributed.connected.value = false
    // These handlers throw, so reaching them would show that the sync still called the backend
    // while disconnected.
    lambda.syncCall.set { _ -> error("not to be called") }
    distributed.syncCall.set { _ -> error("not to be called") }
    runBlocking {
      service<LambdaTestBridge>().syncProtocolEvents()
      service<DistributedTestBridge>().syncProtocolEvents()
    }
    // The check passes only if no error was logged during the test.
    assertEquals(0, com.intellij.openapi.diagnostic.Logger.errors.size)
    client.stop()
  }
}
