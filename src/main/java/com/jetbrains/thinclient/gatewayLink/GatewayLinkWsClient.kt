/*
 * Opens a WebSocket to the Gateway link endpoint and forwards its events to a GatewayLinkHandler.
 * Text frames are decoded from JSON into GtwToClientMessage values. Decoded messages and close
 * events are queued as suspend lambdas on an unlimited channel. A coroutine started in init, bound
 * to the application lifetime, drains that queue on the UI thread in any modality, so these calls
 * run one at a time in arrival order. Open events are passed on directly, and errors go through a
 * separate UI coroutine outside the queue.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.rd.util.launchOnUiAnyModality
import com.intellij.openapi.rd.util.lifetime
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage
import com.intellij.util.application
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.net.URI

class GatewayLinkWsClient(
  val uri: URI,
  val handler: GatewayLinkHandler
) : WebSocketClient(uri) {
  companion object {
    /**
     * ignoreUnknownKeys lets messages with extra fields decode, and isLenient accepts relaxed JSON
     * syntax.
     */
    private val jsonSettings = Json { ignoreUnknownKeys = true; isLenient = true }
    private val deserializer = GtwToClientMessage.serializer()
    internal val logger = Logger.getInstance(GatewayLinkWsClient::class.java)
  }

  /**
   * Because the channel is unlimited, trySend from the socket callbacks never fails for lack of
   * room.
   */
  private val channel = Channel<suspend () -> Unit>(Channel.Factory.UNLIMITED)

  init {
    // Zero turns off the library's ping-based lost-connection detection.
    connectionLostTimeout = 0

    isReuseAddr = true

    // Queued handler calls are executed one by one on the UI thread
    val lifetime = application.lifetime
    lifetime.launchOnUi(ModalityState.any().asContextElement()) {
      // runCatching logs a failing queued call, so one exception does not stop the collector from
      // running later calls.
      channel.consumeAsFlow().collect { runCatching { it() }.getOrLogException(logger) }
    }
  }

  override fun onOpen(handshakedata: ServerHandshake?) {
    logger.debug { "GTW Link websocket opened to $uri" }
    // This call runs on the WebSocket thread and does not go through the UI queue.
    handler.onWsOpen()
  }

  override fun onError(ex: Exception) {
    logger.warn("Exception in WS to $uri", ex)
    // The error is dispatched in its own UI coroutine, so it is not ordered with the queued
    // messages.
    application.lifetime.launchOnUiAnyModality { handler.onWsFailure(true) }
  }

  override fun onMessage(message: String) {
    try {
      val parsed = jsonSettings.decodeFromString(deserializer, message)

      if (parsed !is GtwToClientMessage.NetworkLatency)
        logger.info("Message from GTW $uri: $message")

      channel.trySend { handler.onMessage(parsed) }
    }
    catch (ex: SerializationException) {
      // A message that cannot be decoded is logged and dropped, and the socket stays open.
      logger.warn("Failed to deserialize a message from Gateway $uri: $message", ex)
    }
  }

  override fun onClose(code: Int, reason: String?, remote: Boolean) {
    logger.info("GTW Link WS closed (Code=$code, Remote=$remote): $uri")
    // The flag is inverted, so a close started by the server (remote = true) passes false.
    channel.trySend { handler.onWsFailure(!remote) }
  }
}
