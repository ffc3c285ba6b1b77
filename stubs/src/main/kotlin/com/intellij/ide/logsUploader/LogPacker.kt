// Stand-in for the host platform's log packing: the files of the log folder and what the log
// providers (extension point "com.intellij.logProvider") add, zipped into a temporary archive.
package com.intellij.ide.logsUploader

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.io.Compressor
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

interface LogProvider {
  /** Files or folders to pack besides the log folder's own files, each group under its entry name. */
  fun getAdditionalLogFiles(project: Project?): List<LogsEntry>

  data class LogsEntry(val entryName: String, val files: List<Path>)
}

object LogPacker {
  private val providers = ExtensionPointName<LogProvider>("com.intellij.logProvider")

  /** Packs the logs into a zip in a temporary folder of its own, and answers the zip. */
  suspend fun packLogs(project: Project?): Path {
    val zip = Files.createTempDirectory("logs-pack").resolve("logs-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".zip")
    Compressor.Zip(zip).use { compressor ->
      val logDir = PathManager.getLogDir()
      if (Files.isDirectory(logDir)) logDir.listDirectoryEntries().filter { it.isRegularFile() }.forEach { compressor.addFile(it.name, it) }
      for (entry in providers.extensionList.flatMap { it.getAdditionalLogFiles(project) }) {
        for (file in entry.files) {
          if (file.isDirectory()) compressor.addDirectory(entry.entryName + "/" + file.name, file) else compressor.addFile(entry.entryName + "/" + file.name, file)
        }
      }
    }
    return zip
  }
}
