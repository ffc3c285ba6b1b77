/*
 * Simulates a file transfer between frontend and backend as a chain of background progress tasks:
 * prepare, transfer, then delete. For front-to-back, it obtains the file to send from a preparing
 * step given fileSize, starts sendFileAsync, launches the simulation, and waits on the returned
 * future under a cancellable progress. For back-to-front, it prepares with fileName and fileSize,
 * then receives through the transmission service. Only the transfer step can be cancelled; the
 * preparing and deleting steps cannot.
 */
package com.jetbrains.thinclient.actions.internal

import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulationApi
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.diagnostics.ThinClientFileTransmission
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a simulated file transfer in the given direction, always deleting the temporary file afterwards.
 */
internal class FrontendFileTransferSimulationLaunchTransferClosure(
  private val front2Back: Boolean,
  private val project: Project,
  private val fileTransmissionService: ThinClientFileTransmission,
  private val request: FileTransmissionRequest,
  private val fileName: String,
  private val fileSize: Long,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (front2Back) {
      val file = withBackgroundProgress(project, PlatformFrontendSplitBundle.message("file.transfer.preparing.progress"), cancellable = false,
                                        FrontendFileTransferSimulationLaunchTransferFileClosure1x1(fileSize))
      try {
        val future = fileTransmissionService.sendFileAsync(file, request)
        // This runs after sendFileAsync has started, so the send is already under way when the
        // simulation launches.
        FileTransferSimulationApi.getInstance().launchTransfer(true, fileName, fileSize)
        withBackgroundProgress(project, PlatformFrontendSplitBundle.message("file.transfer.transferring.progress"), cancellable = true,
                               FrontendFileTransferSimulationLaunchTransferClosure1x1(future))
      }
      finally {
        // This is in finally so the prepared file is deleted even when sending fails or the
        // transfer progress is cancelled.
        withBackgroundProgress(project, PlatformFrontendSplitBundle.message("file.transfer.deleting.progress"), cancellable = false,
                               FrontendFileTransferSimulationLaunchTransferClosure1x2(file))
      }
    }
    else {
      withBackgroundProgress(project, PlatformFrontendSplitBundle.message("file.transfer.preparing.progress"), cancellable = false,
                             FrontendFileTransferSimulationLaunchTransferClosure1x3(fileName, fileSize))
      val transferred =
        withBackgroundProgress(project, PlatformFrontendSplitBundle.message("file.transfer.transferring.progress"), cancellable = true,
                               FrontendFileTransferSimulationLaunchTransferFileClosure1x2(fileTransmissionService, request))
      // Deletion is skipped when the transfer step returns null, because there is then no file to
      // delete.
      if (transferred != null) {
        withBackgroundProgress(project, PlatformFrontendSplitBundle.message("file.transfer.deleting.progress"), cancellable = false,
                               FrontendFileTransferSimulationLaunchTransferClosure1x4(transferred))
      }
    }
  }
}
