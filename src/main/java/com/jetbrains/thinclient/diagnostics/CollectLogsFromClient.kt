package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.io.Compressor
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private val LOG = logger<ClientCollectZippedLogsWithRemoteAction>()

/**
 * Collects the logs of the project's backend (under "host") and, when asked, this client's logs
 * into one zip, and answers it; null when there is nothing to collect. Without a project only the
 * client's own logs are collected; a backend that does not give its logs leaves them out.
 */
internal suspend fun collectLogsFromClient(project: Project?, collectClientLogs: Boolean): File? = coroutineScope {
  // Terminated in the finally block, so the backend request ends on success, failure and
  // cancellation alike.
  val lifetime = Lifetime.Eternal.createNested()
  try {
    val hostLogs = project?.let {
      async {
        try {
          backendLogsJob(it, lifetime)
        }
        catch (e: CancellationException) {
          // Cancellation is rethrown so that it still cancels the scope and is not logged as a
          // failed collection.
          throw e
        }
        catch (e: Exception) {
          LOG.warn("The host's logs could not be collected", e)
          null
        }
      }
    }
    // Without a project only the local logs are packed.
    val clientLogs = if (!collectClientLogs) null else async { if (project != null) clientLogsJob(project) else collectLocalLogs(null) }
    val parts = listOfNotNull(hostLogs?.await()?.let { it to "host" }, clientLogs?.await()?.let { it to "" })
    // Neither part gave a zip, either because client logs were not asked for and there is no
    // project, or because the host's part failed.
    if (parts.isEmpty()) return@coroutineScope null

    // Named by local time to the second, in a temporary folder of its own.
    val zip = Files.createTempDirectory("logs").resolve("logs-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".zip")
    Compressor.Zip(zip).use { compressor ->
      for ((part, folder) in parts) {
        compressor.addAllFromZip(part, folder, folder.ifEmpty { "client" })
        // Each part's temporary folder is removed once its entries are copied.
        part.deleteTempDirectory()
      }
    }
    zip.toFile()
  }
  finally {
    lifetime.terminate()
  }
}
