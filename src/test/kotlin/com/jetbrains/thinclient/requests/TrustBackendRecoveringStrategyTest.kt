package com.jetbrains.thinclient.requests

import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rdclient.requests.recovering.RecoveringStrategyProvider
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.frontendAppSession
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TrustBackendRecoveringStrategyTest {
  @Test
  fun `a session recovers from the backend's state, and with no editor open it asks the backend nothing`() {
    val client = TestClient()
    client.project()
    var asked = 0
    client.backend.protocol.documentsOperationModel.requestResponseModel.dropAllRequests.set { _: Unit -> asked++; Unit }
    val strategy = client.onEdt { RecoveringStrategyProvider.instance.createRecoveringStrategy(frontendAppSession) }
    assertTrue(strategy is TrustBackendRecoveringStrategy)
    runBlocking { strategy.recover() }
    assertEquals(0, asked)
    client.stop()
  }
}
