/*
 * Keeps the single LambdaTestBridgeModel for the thin client and uses it to sync with the host in
 * tests. Listener receives the model when the protocol extension is created, and stores it until
 * that lifetime ends. ProtocolListener reads the extension after the app session starts, then
 * asserts that the model has been stored. syncProtocolEvents sends a call through the stored model
 * and suspends until that call completes.
 */
package com.jetbrains.thinclient.lambdaTests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.remoteDev.tests.LambdaTestBridge
import com.intellij.remoteDev.tests.isLambdaTestMode
import com.intellij.remoteDev.tests.modelGenerated.LambdaTestBridgeModel
import com.intellij.remoteDev.tests.modelGenerated.lambdaTestBridgeModel
import com.intellij.util.application
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class ThinClientLambdaTestBridge : LambdaTestBridge {
  companion object {
    private val logger = thisLogger()

    fun getInstance(): ThinClientLambdaTestBridge = service<LambdaTestBridge>() as ThinClientLambdaTestBridge
  }

  /**
   * Non-null only while the extension's lifetime is alive.
   */
  private var model: LambdaTestBridgeModel? = null

  private fun initModel(lifetime: Lifetime, lambdaTestBridgeModel: LambdaTestBridgeModel) {
    // The first block runs only if the lifetime is still alive, and the second runs when it
    // terminates.
    lifetime.bracketIfAlive(
      {
        // The same instance again is ignored, while a different one arriving while one is stored
        // trips the assertion when assertions are enabled.
        if (model == lambdaTestBridgeModel) {
          return@bracketIfAlive
        }
        assert(model == null) { "Model must be null" }

        model = lambdaTestBridgeModel
        logger.info("Set LambdaTestBridgeModel")

        // In lambda test mode the handler does nothing, so completing the call is itself the sync
        // point.
        if (isLambdaTestMode(application)) {
          lambdaTestBridgeModel.syncCall.set { }
          logger.info("Set LambdaTestBridgeModel.syncCall handler")
        }
      },
      {
        assert(model != null) { "Model must not be null" }
        model = null
        logger.info("Remove LambdaTestBridgeModel")
      }
    )
  }

  override suspend fun syncProtocolEvents() {
    val lambdaTestBridgeModel = model
    // Skips the sync when there is no model or connected is false or null.
    if (lambdaTestBridgeModel == null || lambdaTestBridgeModel.connected.value != true) {
      thisLogger().warn("Not connected to the host, can't sync IDE states")
      return
    }
    lambdaTestBridgeModel.syncCall.startSuspending(Unit)
  }

  class Listener : RootExtListener<LambdaTestBridgeModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: LambdaTestBridgeModel) {
      getInstance().initModel(lifetime, model)
    }
  }

  class ProtocolListener : ClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      // The value is discarded, but the assertion below expects the model to be stored once this
      // property has been read.
      session.protocol.lambdaTestBridgeModel
      assert(getInstance().model != null) { "Model must be initialized" }
    }
  }
}
