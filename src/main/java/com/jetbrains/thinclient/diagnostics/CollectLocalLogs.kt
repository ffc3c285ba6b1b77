package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.util.io.Compressor
import com.jetbrains.thinclient.getFrontendAppSessionOrNull
import java.nio.file.Files
import java.nio.file.Path

/**
 * Packs this client's logs, with the files the local log-file providers give, into a zip in a
 * temporary folder of its own, and answers the zip. The logs go under the name of the client's
 * session, so that the host can tell its clients' logs apart.
 */
internal suspend fun collectLocalLogs(project: Project?): Path {
  // A fresh temporary folder for each call, so a fixed zip name never meets an earlier one.
  val zip = Files.createTempDirectory("client-logs").resolve("client-logs.zip")
  // Without a session the logs go under "client".
  val clientName = getFrontendAppSessionOrNull()?.name ?: "client"
  Compressor.Zip(zip).use { compressor ->
    collectLocalLogsTask(project, clientName, compressor)
    for (provider in ThinClientLocalLogFileProvider.EP_NAME.extensionList) {
      // A provider without a file now (e.g. no launching app) adds nothing.
      val file = provider.receiveLogsFilePath() ?: continue
      // A missing path or a folder is skipped, so a provider cannot fail the whole collection.
      if (Files.isRegularFile(file)) compressor.addFile(provider.logEntryPath, file)
    }
  }
  return zip
}
