/*
 * Collects zipped logs through ClientCollectZippedLogsWithRemoteAction under a cancellable
 * background progress for the project. It then uploads the archive and returns a URL for viewing
 * it, or null when no log file is produced.
 */
package com.jetbrains.thinclient.actions

import com.intellij.ide.IdeBundle
import com.intellij.ide.actions.ReportFeedbackService
import com.intellij.ide.logsUploader.LogUploader
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportProgress
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.diagnostics.ClientCollectZippedLogsWithRemoteAction
import kotlinx.coroutines.CoroutineScope

/**
 * Implements [ReportFeedbackService] by collecting logs with [ClientCollectZippedLogsWithRemoteAction]
 * and uploading them with [LogUploader].
 */
class ThinClientReportFeedbackService(
  val coroutineScope: CoroutineScope
): ReportFeedbackService {
  override suspend fun collectLogs(project: Project): String? =
    withBackgroundProgress(project, IdeBundle.message("collect.logs.progress.title"), true) {
      reportProgress { reporter ->
        val file = reporter.indeterminateStep {
          ClientCollectZippedLogsWithRemoteAction().collectLogs(project, true)
        } ?: return@reportProgress null

        val shareID = reporter.indeterminateStep(PlatformFrontendSplitBundle.message("action.report.issue.progress.text.uploading.logs")) {
          LogUploader.uploadFile(file.toPath())
        }
        // The share id returned by the upload is turned into a browse URL, which is logged and
        // becomes the method's result.
        val shareURL = LogUploader.getBrowseUrl(shareID)

        logger<CoroutineScope>().info("Uploaded logs to $shareURL")
        shareURL
      }
    }
}
