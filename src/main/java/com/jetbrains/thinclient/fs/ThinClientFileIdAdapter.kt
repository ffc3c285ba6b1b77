/*
 * Implements the platform FileIdAdapter for the thin client. It turns integer ids or
 * protocol-and-path pairs into RdFileId values and resolves them through
 * ThinClientVirtualFileManager. The reverse lookups read fields only from ThinClientVirtualFile
 * instances and give null or -1 for any other file.
 */
package com.jetbrains.thinclient.fs

import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.FileIdAdapter
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.fileEditor.FileEntry
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdFileIdInMem
import com.jetbrains.rd.ide.model.RdFileIdNew
import com.jetbrains.rd.ide.model.RdFileIdOld
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rdclient.protocol.IPermittedModalities
import javax.swing.SwingUtilities

/**
 * Maps backend file ids and protocol paths to thin client virtual files and back.
 */
class ThinClientFileIdAdapter : FileIdAdapter {

  override fun getFile(id: Int, fileEntry: FileEntry?): VirtualFile? {
    return getFileWithTimestamp(id, fileEntry, -1)
  }

  /**
   * The id fills both id slots; for example, getFile(42, null) becomes RdFileIdNew(42, 42, -1).
   */
  override fun getFileWithTimestamp(id: Int, fileEntry: FileEntry?, managingFsCreationTimestamp: Long): VirtualFile? {
    return getFileByFileId(RdFileIdNew(id, id, managingFsCreationTimestamp), fileEntry)
  }

  override fun getId(file: VirtualFile): Int? {
    val thinClientFile = file as? ThinClientVirtualFile
    val fileId = thinClientFile?.fileId
    // Only RdFileIdNew carries a backend id, so old-style ids, in-memory ids and files that are
    // not thin-client files all yield null.
    return (fileId as? RdFileIdNew)?.backendId
  }

  override fun getManagingFsCreationTimestamp(file: VirtualFile): Long {
    val thinClientFile = file as? ThinClientVirtualFile
    val fileId = thinClientFile?.fileId
    return (fileId as? RdFileIdNew)?.managingFsCreationTimestamp ?: -1
  }

  override fun getProtocol(file: VirtualFile): String? {
    val thinClientFile = file as? ThinClientVirtualFile
    return thinClientFile?.backendProtocol
  }

  override fun getFile(protocol: String, path: String, fileEntry: FileEntry?): VirtualFile? {
    return getFileByFileId(RdFileIdOld(protocol, path), fileEntry)
  }

  override fun shouldSaveEditorState(file: VirtualFile): Boolean {
    val thinClientFile = file as? ThinClientVirtualFile
    // A file that is not a thin-client file has a null id, which is not RdFileIdInMem, so the
    // result is true. Only in-memory ids return false.
    return thinClientFile?.fileId !is RdFileIdInMem
  }

  private fun getFileByFileId(fileId: RdFileId, fileEntry: FileEntry?): VirtualFile {
    // For a controller process with the registry flag set, the pump permission is granted later on
    // the EDT.
    if (FrontendProcessInfo.isController() && Registry.`is`("editor.rd.reopen.editors.on.frontend")) {
      SwingUtilities.invokeLater {
        // allow the protocol to be pumped under the current modality on the EDT
        IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()
      }
    }

    val virtualFile = ThinClientVirtualFileManager.getInstance().getVirtualFile(fileId, fileEntry)

    // Files reopened from a stored file entry are marked with FORBID_TEXT_GET.
    if (fileEntry != null) {
      virtualFile.putUserData(IProtocolVirtualFile.FORBID_TEXT_GET, true)
    }

    return virtualFile
  }
}
