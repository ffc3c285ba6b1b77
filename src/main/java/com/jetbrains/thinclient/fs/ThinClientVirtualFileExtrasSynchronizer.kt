package com.jetbrains.thinclient.fs

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.adviseSuspendPreserveClientId
import com.intellij.openapi.vfs.VirtualFileCustomDataConsumer
import com.jetbrains.codeWithMe.model.VirtualFilesExtrasModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * A general mechanism is used to synchronize extra data associated with arbitrary virtual file.
 * Synchronization happens via [VirtualFilesExtrasModel] instance, which contains RD signal broadcasting data items.
 * Each data item contains
 * <ul>
 * <li>fileId (which is converted with [ThinClientVirtualFileManager.getVirtualFile] to virtual file);</li>
 * <li>extension id (required to find correct [VirtualFileCustomDataConsumer], which is used to "consume" data);</li>
 * <li>payload - data serialized to string.</li>
 * </ul>
 */
internal class ThinClientVirtualFileExtrasSynchronizer : SolutionExtListener<VirtualFilesExtrasModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: VirtualFilesExtrasModel) {
    LOG.trace("extensionCreated called: start receive events")
    // Each holder is handled on its own; a failure for one item is logged and does not stop the
    // subscription.
    model.sendExtraData.adviseSuspendPreserveClientId(lifetime) { holder ->
      val file = ThinClientVirtualFileManager.getInstance().getVirtualFile(holder.fileId)
      // The consumer is looked up by its id; with no match the item is dropped after a trace log.
      val extras: VirtualFileCustomDataConsumer<*> = VirtualFileCustomDataConsumer.EP_NAME.getByKey(holder.extensionId,
                                                                                                    VirtualFileCustomDataConsumer::class.java) { it.id }
                                                     ?: run {
                                                       if (LOG.isTraceEnabled) LOG.trace("there is no any extra data consumer with id=${holder.extensionId}")
                                                       return@adviseSuspendPreserveClientId
                                                     }
      try {
        // A null decoding result is turned into an error so the consumer never receives null.
        val data = Json.decodeFromString(serializer(extras.dataType), holder.payload) ?: error("decoding result is null")
        extras.consumeValueAny(session.project, file, data)
      }
      catch (e: Exception) {
        // Cancellation is rethrown so the lifetime-driven subscription can stop; other exceptions
        // are only logged.
        if (e is CancellationException) throw e
        LOG.error("id=${holder.extensionId} dataType=${extras.dataType} rdFileId=${holder.fileId}", e)
      }
    }
  }

  companion object {
    val LOG = logger<ThinClientVirtualFileExtrasSynchronizer>()
  }
}
