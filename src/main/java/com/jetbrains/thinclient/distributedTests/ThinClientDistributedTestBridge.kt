/*
 * Wires the frontend side of the distributed test bridge model. When an app session starts,
 * ProtocolListener obtains the model on that session's protocol. Listener then receives the
 * created model and, only in distributed test mode, installs the sync handler. syncProtocolEvents
 * sends a call over the same model and suspends until it is answered.
 */
package com.jetbrains.thinclient.distributedTests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.remoteDev.tests.DistributedTestBridge
import com.intellij.remoteDev.tests.isDistributedTestMode
import com.intellij.remoteDev.tests.modelGenerated.DistributedTestBridgeModel
import com.intellij.remoteDev.tests.modelGenerated.getDistributedTestBridgeModel
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.getFrontendAppSessionOrNull

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class ThinClientDistributedTestBridge : DistributedTestBridge {

  private fun initModel(lifetime: Lifetime, model: DistributedTestBridgeModel) {
    if (application.isDistributedTestMode()) {
      // The handler ignores its argument and does nothing, because answering the call is all a
      // sync needs.
      model.syncCall.set { _ -> }
      logger.info("Set distributedTestBridgeModel.syncCall handler")
    }
  }

  @Suppress("unused")
  class ProtocolListener : ClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      val protocol = session.protocol
      // Called only to obtain the model; the returned value is not used.
      protocol.getDistributedTestBridgeModel()
    }
  }

  @Suppress("unused")
  class Listener : RootExtListener<DistributedTestBridgeModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: DistributedTestBridgeModel) {
      getInstance().run { initModel(lifetime, model) }
    }
  }

  companion object {
    private val logger: Logger = thisLogger()

    /**
     * Throws ClassCastException if the registered service is another implementation.
     */
    fun getInstance(): ThinClientDistributedTestBridge = service<DistributedTestBridge>() as ThinClientDistributedTestBridge
  }

  override suspend fun syncProtocolEvents() {
    val model = getFrontendAppSessionOrNull()?.protocol?.getDistributedTestBridgeModel()
    // With no session, no protocol or no live connection, this only logs a warning and returns
    // without an error.
    if (model != null && model.connected.value) {
      model.syncCall.startSuspending(Unit)
    }
    else {
      thisLogger().warn("Not connected to the host, can't sync IDE states")
    }
  }
}
