// Stand-in for the host platform's log uploader, which sends a file to its maker's upload service.
// Here the "service" is a local folder (system property "logs.upload.dir", else a temporary folder):
// a file uploaded is copied there under a new id, and its browse link is the copy's location.
package com.intellij.ide.logsUploader

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

object LogUploader {
  private val folder: Path by lazy {
    System.getProperty("logs.upload.dir")?.let { Files.createDirectories(Path.of(it)) } ?: Files.createTempDirectory("uploaded-logs")
  }

  /** Copies the file into the upload folder; answers the id it is kept under. */
  fun uploadFile(file: Path): String {
    val id = UUID.randomUUID().toString()
    Files.copy(file, Files.createDirectories(folder.resolve(id)).resolve(file.fileName))
    return id
  }

  /** Where the upload of the id can be seen. */
  fun getBrowseUrl(id: String): String = folder.resolve(id).toUri().toString()
}
