/*
 * Resolves RD document ids to client virtual files through ThinClientVirtualFileManager. Only ids
 * carrying a file id resolve; others give null. Creation just repeats the lookup, so nothing new
 * is created here.
 */
package com.jetbrains.thinclient

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rdclient.services.RdVirtualFilesProvider
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager

class RemoteRdFilesProvider : RdVirtualFilesProvider() {
  override fun findVirtualFile(documentId: RdDocumentId): VirtualFile? {
    return if (documentId is RdDocumentIdWithFileId) ThinClientVirtualFileManager.getInstance().getVirtualFile(documentId) else null
  }

  override fun tryCreateVirtualFile(documentId: RdDocumentId): VirtualFile? {
    return findVirtualFile(documentId)
  }
}
