package com.jetbrains.thinclient.diagnostics

import com.intellij.ide.logsUploader.LogProvider
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.codeWithMeDiagnosticsModel
import com.jetbrains.rd.platform.codeWithMe.fingerprint.Fingerprint
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.thinclient.connection.protocol

import java.nio.file.Path

import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.withTimeoutOrNull

private const val GET_FINGERPRINTS_TIMEOUT = 10

private val LOG: Logger = Logger.getInstance(ThinClientLogProvider::class.java)

// Collects all per-process log folders of the client and splits them into
// those belonging to sessions with the current host ("actual") and the rest ("other")
class ThinClientLogProvider : LogProvider {

  override fun getAdditionalLogFiles(project: Project?): List<LogProvider.LogsEntry> {
    // Matches per-process folder names such as 2024-01-31_at_12-30-45, with an optional
    // millisecond part like -123 and an optional _N suffix.
    val processLogDirNamePattern = Regex("""\d{4}-\d{2}-\d{2}_at_\d{2}-\d{2}-\d{2}(-\d{3})?(_\d)?""")

    val logDir = PathManager.getLogDir()
    // The first value is the current process folder, or null when the log dir is itself the parent
    // of the process folders.
    val (processLogDir, clientLogsDir) = if (processLogDirNamePattern.matches(logDir.name)) {
      // the log dir is the folder of the current process
      logDir to logDir.parent
    }
    else {
      // the log dir contains the per-process folders
      null to logDir
    }

    try {
      val logsFolders = clientLogsDir.listDirectoryEntries()
      if (logsFolders.isEmpty()) {
        return emptyList()
      }

      // Host fingerprints are only requested when there is a project. A timeout yields null, and
      // the sorting then falls back to the current process folder.
      val data: FingerprintsData? = project?.let {
        runBlockingCancellable {
          withTimeoutOrNull(GET_FINGERPRINTS_TIMEOUT.seconds) {
            project.protocol.codeWithMeDiagnosticsModel.getFingerprints.startSuspending(Unit)
          }
        }
      }
      val hostFingerprints: List<String>? = data?.fingerprints

      // Only directories whose names match the process pattern are sorted. Anything else appears
      // in neither entry.
      val (actualFiles, oldFiles) = logsFolders.fold(mutableListOf<Path>() to mutableListOf<Path>()) { (actual: MutableList<Path>,
                                                                                                  old: MutableList<Path>), dir ->
        if (dir.isDirectory() && processLogDirNamePattern.matches(dir.name)) {
          val jsonFile = dir.resolve(FingerprintJsonManager.SESSIONS_JSON)
          val clientFingerprints = if (jsonFile.exists()) {
            // A folder without a sessions file gets an empty list, so it can only count as actual
            // through the current-process fallback.
            FingerprintJsonManager().getFingerprints(jsonFile, false)
          }
          else {
            emptyList()
          }
          // a folder is actual if it shares a fingerprint with the host,
          // or, when no host fingerprints are available, if it is the folder of the current process
          if (clientFingerprints.hasMatchingFp(hostFingerprints) || hostFingerprints == null && dir.name == processLogDir?.name) {
            actual.add(dir)
          }
          else {
            old.add(dir)
          }
        }
        else {
          // skip file
        }
        actual to old
      }

      return listOf(LogProvider.LogsEntry("actual", actualFiles), LogProvider.LogsEntry("other", oldFiles))
    }
    catch (e: Exception) {
      LOG.error("failed to create additional logs files", e)
    }

    return emptyList()
  }

  // Returns true only when both lists are non-empty and at least one client fingerprint appears in
  // the host list.
  private fun List<Fingerprint>?.hasMatchingFp(hostFingerprints: List<String>?) = when {
    hostFingerprints == null || hostFingerprints.isEmpty() -> false // no information about host
    isNullOrEmpty() -> false // only host information
    else -> any { hostFingerprints.contains(it.fingerprint) }
  }
}
