package com.jetbrains.thinclient.copyPaste

import com.intellij.idea.AppMode
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.ClientFileChooserFactory
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.RemoteFileDownloadModel
import com.jetbrains.rd.ide.model.SplitIde
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.clipboard.FilesCopyingMetadata
import com.jetbrains.rdserver.clipboard.NewFileData
import com.jetbrains.rdserver.clipboard.loadRemoteFilesToTargetDirectory
import com.jetbrains.rdserver.clipboard.sanitiseRemoteFileNameSegment
import com.jetbrains.rdserver.clipboard.toFileTransmissionRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FrontendRemoteFileLoader : SolutionExtListener<RemoteFileDownloadModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: RemoteFileDownloadModel) {
    model.chooseTargetDirectoryAndDownloadFile.advise(lifetime) {
      // An empty request is ignored, so no directory chooser is shown.
      if (it.isEmpty()) return@advise

      // Runs in the lifetime's scope, so the chooser and download are cancelled when the
      // extension's lifetime ends.
      lifetime.coroutineScope.launch {
        showTargetDirectoryChooserAndStartLoadingRemoteFiles(it, session.project, session.appSession)
      }
    }
  }
}

/**
 * Implies that all [remoteFiles] should be loaded to the same target directory.
 * TODO: add some UX here: show progress, notify on completion
 */
suspend fun showTargetDirectoryChooserAndStartLoadingRemoteFiles(remoteFiles: List<RemoteFileAddress>, project: Project, clientAppSession: ClientAppSession) {
  // Nothing is shown to the user unless at least one file comes from the host side.
  if (remoteFiles.none { it.origin == SplitIde.Host }) {
    return
  }

  // A cancelled chooser or a selection other than exactly one directory yields null and ends the
  // whole operation without loading anything.
  val targetDirectory: VirtualFile = showTargetDirectoryOutsideProjectChooser(project) ?: return

  val metadata = computeFilesMetadataInClientFileSystem(remoteFiles, targetDirectory)

  loadRemoteFilesToTargetDirectory(metadata, project, clientAppSession)
}

private suspend fun showTargetDirectoryOutsideProjectChooser(project: Project): VirtualFile? {
  return withContext(Dispatchers.EDT) {
    val chooserDescriptor = FileChooserDescriptor(
      /* chooseFiles = */false,
      /* chooseFolders = */true,
      /* chooseJars = */false,
      /* chooseJarsAsFiles = */false,
      /* chooseJarContents = */false,
      /* chooseMultiple = */false
    )
    // Forcing the built-in chooser keeps the selection in the IDE's virtual file system rather
    // than a native dialog.
    chooserDescriptor.isForcedToUseIdeaFileChooser = true
    chooserDescriptor.title = PlatformSplitBundle.message(
      "remote.files.target.directory.chooser.title",
      mapSplitIdeIdToMessageBundleId()
    )

    val loaderSettings = FrontendRemoteFileLoaderSettings.getInstance()
    // Resolving the stored or home directory may touch the disk, so it is moved off the EDT.
    val lastSelectedDirectoryOrHome = withContext(Dispatchers.IO) {
      loaderSettings.getLastSelectedDirectory() ?: VfsUtil.getUserHomeDir()
    }

    val fileChooser = service<ClientFileChooserFactory>().createFileChooser(chooserDescriptor, project, null)
    val targetDirectory = fileChooser.choose(
      project, lastSelectedDirectoryOrHome
    ).singleOrNull()
    loaderSettings.rememberNonEmptySelectedDirectory(targetDirectory)
    targetDirectory
  }
}

/**
 * Computes metadata for copying [files]. For every file, the metadata contains the file to copy from the remote file system
 * and the new name of this file in the client file system.
 *
 * The name of the resulting copied file will always have the same extension as in the [files].
 * If there already exists a file with the same name, then a new name will be computed by adding a suffix
 * `_<integer>` to the file name (e.g. `file-to-copy_1.txt`).
 *
 * This state could potentially be seen in the UI, so perhaps it won't be a bad idea to show some progress dialog.
 */
private suspend fun computeFilesMetadataInClientFileSystem(files: List<RemoteFileAddress>, targetDirectory: VirtualFile): FilesCopyingMetadata {
  // Names picked for earlier files of the request count as taken, so two files of one name differ.
  val pickedNames = mutableSetOf<String>()
  val filesData = files.map { file ->
    val localFileName = readAction { computeUniqueTargetFileName(file.name, targetDirectory, pickedNames) }
    pickedNames.add(localFileName)
    NewFileData(localFileName, file.toFileTransmissionRequest())
  }

  return FilesCopyingMetadata(filesData, targetDirectory, false, false)
}

private fun computeUniqueTargetFileName(expectedFileNameWithExtension: String, targetDirectory: VirtualFile, pickedNames: Set<String>): String {
  val expectedFileName = FileUtilRt.getNameWithoutExtension(expectedFileNameWithExtension).sanitiseRemoteFileNameSegment()
  val expectedFileExtension = FileUtilRt.getExtension(expectedFileNameWithExtension).sanitiseRemoteFileNameSegment()

  // The unsuffixed, sanitised name is tried first; after that the sequence yields name_1.ext,
  // name_2.ext and so on, so a taken "a.txt" gives "a_1.txt", then "a_2.txt".
  val namesSequence = sequenceOf(expectedFileNameWithExtension.sanitiseRemoteFileNameSegment()) +
                      generateSequence(1, Int::inc).map { id ->
                        "${expectedFileName}_$id.${expectedFileExtension}"
                      }
  // The sequence is infinite, so this only returns once a free name is found; it is evaluated
  // under a read action because findChild reads the VFS.
  val targetFileName: String =
    namesSequence.first { it !in pickedNames && targetDirectory.findChild(it) == null }

  return targetFileName
}

@Suppress("HardCodedStringLiteral")
private fun mapSplitIdeIdToMessageBundleId(): Int =
  if (AppMode.isRemoteDevHost()) 0 else 1
