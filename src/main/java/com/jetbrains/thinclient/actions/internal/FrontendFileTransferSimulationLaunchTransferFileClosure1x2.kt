/*
 * Receives a file through the thin-client transmission service and returns the File it yields. The
 * service and the request are both fixed at construction, so each instance serves one request.
 */
package com.jetbrains.thinclient.actions.internal

import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.thinclient.diagnostics.ThinClientFileTransmission
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class FrontendFileTransferSimulationLaunchTransferFileClosure1x2(
  private val fileTransmissionService: ThinClientFileTransmission,
  private val request: FileTransmissionRequest
) : suspend (CoroutineScope) -> File {
  override suspend fun invoke(scope: CoroutineScope): File =
    fileTransmissionService.receiveFileAsyncCancellable(request)
}
