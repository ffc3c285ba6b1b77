// Stand-in for the remote-development platform's file-transfer simulation: test files of a given size,
// the request id simulated transfers go under, and the backend's remote API that takes its side of one.
package com.jetbrains.rd.platform.codeWithMe.demo

import com.intellij.platform.rpc.RemoteApis
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID

object FileTransferSimulation {
  val requestUuid: UUID = UUID.randomUUID()

  /** A temporary file of the size, in bytes. */
  fun generateTestFile(size: Long): File =
    File.createTempFile("transfer", ".bin").also { file -> RandomAccessFile(file, "rw").use { it.setLength(size) } }
}

interface FileTransferSimulationApi {
  /** The backend's side of a transfer: receives the file when [front2Back], else makes one of the size and offers it. */
  suspend fun launchTransfer(front2Back: Boolean, fileName: String, fileSize: Long)

  companion object {
    fun getInstance(): FileTransferSimulationApi = RemoteApis.get(FileTransferSimulationApi::class)
  }
}
