package com.jetbrains.rdserver.clipboard

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** A file to fetch from the other side, and the name it gets in the target directory. */
class NewFileData(val name: String, val request: FileTransmissionRequest)

/**
 * Files to copy from the other side into [targetDirectory].
 *
 * @param isCut whether the files were cut on the other side (that side removes them)
 * @param overwriteExisting whether a file of the same name in the target directory is replaced
 */
class FilesCopyingMetadata(val files: List<NewFileData>, val targetDirectory: VirtualFile, val isCut: Boolean, val overwriteExisting: Boolean)

/**
 * Path separators, the characters Windows forbids in names, and control characters; each becomes
 * '_', so "a/b:c" gives "a_b_c".
 */
private val forbiddenFileNameChars = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

/** The name segment with the characters that no file name may hold replaced by '_'; "." and ".." become "_". */
fun String.sanitiseRemoteFileNameSegment(): String =
  replace(forbiddenFileNameChars, "_").takeUnless { it == "." || it == ".." } ?: "_"

/**
 * Fetches each file from the other side of the [clientAppSession] and puts it into the target
 * directory under its new name, then refreshes the directory.
 */
suspend fun loadRemoteFilesToTargetDirectory(metadata: FilesCopyingMetadata, project: Project, clientAppSession: ClientAppSession) {
  val transmission = FileTransmissionService.getInstance(clientAppSession)
  val targetPath = metadata.targetDirectory.toNioPath()
  for (file in metadata.files) {
    // Files are fetched one after another; a failure ends the loop, leaving the files already
    // moved in place and the directory unrefreshed.
    val received = transmission.fetchFile(file.request)
    // The move is blocking file I/O, so it runs on the IO dispatcher instead of the caller's
    // thread.
    withContext(Dispatchers.IO) {
      // Without REPLACE_EXISTING, Files.move throws FileAlreadyExistsException when the name is
      // already taken.
      val options = if (metadata.overwriteExisting) arrayOf(StandardCopyOption.REPLACE_EXISTING) else emptyArray()
      Files.move(received.toPath(), targetPath.resolve(file.name), *options)
    }
  }
  // Asynchronous and non-recursive: only the target directory's children are reread.
  metadata.targetDirectory.refresh(true, false, null)
}
