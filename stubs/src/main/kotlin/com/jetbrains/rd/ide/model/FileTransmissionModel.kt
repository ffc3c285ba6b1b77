// Stand-in for the protocol model of file transmission: one side offers a file under a request (name
// and id), the other asks for it, and the file goes over in chunks; both sides share the tuning.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import java.util.UUID

data class FileTransmissionRequest(val name: String, val uuid: UUID)

/** A piece of a file; the last one of a file is marked (a file that cannot be sent ends with an error). */
class FileTransmissionChunk(val uuid: UUID, val bytes: ByteArray, val isLast: Boolean, val error: String? = null)

class FileTransmissionModel {
  val chunkSizeKB = Property(512)
  val packetSizeKB = Property(16)
  val ackSizeKB = Property(1024)
  val experimentalMode = Property(false)
  /** A side asks for the file it was offered. */
  val fetch = Signal<FileTransmissionRequest>()
  val chunk = Signal<FileTransmissionChunk>()
}

val IProtocol.fileTransmissionModel: FileTransmissionModel get() = getOrCreateExtension(FileTransmissionModel::class, ::FileTransmissionModel)
