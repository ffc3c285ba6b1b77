/*
 * Answers a host's request for the client's logs. On each request it asks the user for consent,
 * packs the local logs and starts sending the file through the session's file transmission
 * service. It then replies with the file name and a random id. The temporary pack is deleted after
 * the asynchronous send completes, and a declined dialog gives a null reply.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.CommonBundle
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.CodeWithMeDiagnosticsModel
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.UUID
import kotlin.io.path.name

private val logger = Logger.getInstance(GetLogsModelListener::class.java)

class GetLogsModelListener : RootExtListener<CodeWithMeDiagnosticsModel> {
    override fun extensionCreated(
        lifetime: Lifetime,
        session: ClientAppSession,
        model: CodeWithMeDiagnosticsModel
    ) {
        // Both request arguments are ignored, so every request runs the same consent flow.
        model.getLogsFromClient.setSuspendPreserveClientId { _, _ ->
            logger.info("Host requested log files, on ${Thread.currentThread()}")

            val result = Messages.showOkCancelDialog(
                PlatformSplitBundle.message("dialog.title.submit.logs.request", PathManager.getLogPath()), PlatformSplitBundle.message("dialog.title.submit.logs"),
                PlatformSplitBundle.message("dialog.title.submit.logs.allow"),
                CommonBundle.getCancelButtonText(),
                Messages.getWarningIcon()
            )

            // If the user cancels, null goes back to the host and no logs are collected.
            if (result != Messages.OK) return@setSuspendPreserveClientId null

            val localLogs = collectLocalLogs(null)
            logger.info("Sending logs to a host")
            val fileTransmission = FileTransmissionService.getInstance(session)
            val request = FileTransmissionRequest(localLogs.name, UUID.randomUUID())
            // The reply is returned without waiting for the send. Cleanup runs only after the
            // future completes normally, and a failed delete is only logged.
            fileTransmission.sendFileAsync(localLogs.toFile(), request).thenRunAsync(
                {
                    try {
                        localLogs.deleteTempDirectory()
                    }
                    catch (e: Throwable) {
                        logger.error("Unable to delete logs file", e)
                    }
                }
            )
            LogFileData(request.name, request.uuid)
        }
    }
}
