/*
 * Maps remote document ids to IntelliJ virtual files, handling only file ids marked local and
 * returning null otherwise. Lookup refreshes the VFS for the path; creation reuses an existing
 * entry, or else creates an empty file in a parent directory the VFS already knows. Subclasses may
 * override each step.
 */
package com.jetbrains.rdclient.services

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.document.isLocalFile
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdFileDocumentId
import java.io.File

abstract class RdVirtualFilesProvider {
  open fun findVirtualFile(documentId: RdDocumentId): VirtualFile? = when (documentId) {
    is RdFileDocumentId -> {
      if (documentId.isLocalFile()) {
        VfsUtil.findFileByIoFile(File(documentId.filePath), true)
      }
      else null
    }
    else -> null
  }

  open fun tryCreateVirtualFile(documentId: RdDocumentId): VirtualFile? = when (documentId) {
    is RdFileDocumentId -> {
      if (documentId.isLocalFile()) {
        createVirtualFile(documentId.filePath)
      }
      else null
    }
    else -> null
  }

  protected open fun createVirtualFile(path:String): VirtualFile? {
    val file = File(path)
    // Passing true refreshes the VFS, so a file written to disk since the last scan is still
    // found.
    val cacheFile = VfsUtil.findFileByIoFile(file, true)
    if (cacheFile != null) {
      return cacheFile
    }

    // Create the file inside its parent directory, if that directory is known to the VFS
    val parentDir = VfsUtil.findFileByIoFile(file.parentFile, true) ?: return null
    // Changing the VFS requires a write action, and the Computable hands the created file back as
    // the result.
    return ApplicationManager.getApplication().runWriteAction(Computable {
      parentDir.createChildData(this, file.name)
    })
  }

  companion object {
    fun getInstance(): RdVirtualFilesProvider {
      val service = service<RdVirtualFilesProvider>()
      return service
    }
  }
}
