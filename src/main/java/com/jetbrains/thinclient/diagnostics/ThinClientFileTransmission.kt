/*
 * Connects the file transmission service to the protocol model of a client app session and hands
 * every send, receive and fetch to a FileTransmissionHandler built on that model. Chunk, packet
 * and ack sizes in KB, plus an experimental flag, are copied from the registry into the model once
 * at construction and again whenever one of the four registry keys changes. The listeners are
 * registered with this service as their parent disposable.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionHandler
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rdclient.client.protocol

import java.io.File
import java.util.concurrent.CompletableFuture

internal class ThinClientFileTransmission(clientAppSession: ClientAppSession) : FileTransmissionService() {

  private val fileTransmissionModel: FileTransmissionModel = clientAppSession.protocol.fileTransmissionModel

  /**
   * Initializers run in textual order, so the model property above is already set here, and the
   * registry values reach the model before the handler below is created.
   */
  init {
    val listener = object : RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        setValuesFromRegistry(fileTransmissionModel)
      }
    }
    // One listener is shared by all four keys, so a change to any key rewrites all four model
    // values.
    Registry.get("remoteDev.file.transmission.chunk.size").addListener(listener, this)
    Registry.get("remoteDev.file.transmission.packet.size").addListener(listener, this)
    Registry.get("remoteDev.file.transmission.ack.size").addListener(listener, this)
    Registry.get("remoteDev.file.transmission.experimental.mode").addListener(listener, this)

    setValuesFromRegistry(fileTransmissionModel)
  }

  private val handler = FileTransmissionHandler(serviceLifetime, fileTransmissionModel)

  override fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> =
    handler.sendFileAsync(file, request)

  override fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> =
    handler.receiveFileAsync(request)

  suspend fun receiveFileAsyncCancellable(request: FileTransmissionRequest): File =
    handler.receiveFileAsyncCancellable(request)

  override suspend fun fetchFile(request: FileTransmissionRequest): File =
    handler.fetchFile(request)

  /**
   * Each call reads every value again, with the given defaults and bounds, so the model always
   * reflects the whole current registry state.
   */
  private fun setValuesFromRegistry(model: FileTransmissionModel) {
    model.chunkSizeKB.set(Registry.intValue("remoteDev.file.transmission.chunk.size", 512, 1, 1024))
    model.packetSizeKB.set(Registry.intValue("remoteDev.file.transmission.packet.size", 16, 1, 1024))
    model.ackSizeKB.set(Registry.intValue("remoteDev.file.transmission.ack.size", 1024, 128, 16384))
    model.experimentalMode.set(Registry.`is`("remoteDev.file.transmission.experimental.mode", false))
  }
}
