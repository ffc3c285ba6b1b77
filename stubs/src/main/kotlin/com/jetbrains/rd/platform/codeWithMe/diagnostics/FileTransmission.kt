// Stand-in for the remote-development platform's file transmission: a file offered under a request
// is sent in chunks when the other side asks for it; the receiving side writes the chunks to a file
// of the request's name in a temporary folder.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.FileTransmissionChunk
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.future.await
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/** A client session's file transmission (a client-level service). */
abstract class FileTransmissionService : LifetimedService() {
  abstract fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit>
  abstract fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File>
  abstract suspend fun fetchFile(request: FileTransmissionRequest): File

  companion object {
    fun getInstance(session: ClientAppSession): FileTransmissionService = session.service()
  }
}

class FileTransmissionHandler(lifetime: Lifetime, private val model: FileTransmissionModel) {
  private class Offer(val file: File, val sent: CompletableFuture<Unit>)

  private class Receipt(val file: File, val output: OutputStream, val received: CompletableFuture<File>)

  private val offers = ConcurrentHashMap<UUID, Offer>()
  private val receipts = ConcurrentHashMap<UUID, Receipt>()

  init {
    model.fetch.advise(lifetime) { request -> offers.remove(request.uuid)?.let { send(request.uuid, it) } }
    model.chunk.advise(lifetime) { chunk -> receipts[chunk.uuid]?.let { receive(chunk, it) } }
    lifetime.onTermination {
      offers.values.forEach { it.sent.cancel(false) }
      receipts.values.forEach { it.output.close(); it.received.cancel(false) }
    }
  }

  /** Offers the file; it goes when the other side asks for it, and the future completes then. */
  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> =
    CompletableFuture<Unit>().also { offers[request.uuid] = Offer(file, it) }

  /** Asks the other side for the file it offered under the request. */
  fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> {
    val file = Files.createTempDirectory("received").resolve(request.name).toFile()
    val receipt = Receipt(file, file.outputStream().buffered(), CompletableFuture())
    receipts[request.uuid] = receipt
    model.fetch.fire(request)
    return receipt.received
  }

  suspend fun receiveFileAsyncCancellable(request: FileTransmissionRequest): File = receiveFileAsync(request).await()

  suspend fun fetchFile(request: FileTransmissionRequest): File = receiveFileAsyncCancellable(request)

  private fun send(uuid: UUID, offer: Offer) {
    val chunkSize = model.chunkSizeKB.value * 1024
    try {
      offer.file.inputStream().use { input ->
        var chunk = input.readNBytes(chunkSize)
        while (true) {
          val next = input.readNBytes(chunkSize)
          model.chunk.fire(FileTransmissionChunk(uuid, chunk, next.isEmpty()))
          if (next.isEmpty()) break
          chunk = next
        }
      }
      offer.sent.complete(Unit)
    }
    catch (e: IOException) {
      model.chunk.fire(FileTransmissionChunk(uuid, ByteArray(0), true, e.toString()))
      offer.sent.completeExceptionally(e)
    }
  }

  private fun receive(chunk: FileTransmissionChunk, receipt: Receipt) {
    if (chunk.error == null) receipt.output.write(chunk.bytes)
    if (!chunk.isLast) return
    receipts.remove(chunk.uuid)
    receipt.output.close()
    if (chunk.error == null) receipt.received.complete(receipt.file) else receipt.received.completeExceptionally(IOException(chunk.error))
  }
}
