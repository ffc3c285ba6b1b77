// Stand-in for the host platform's file document manager: one document per file, loaded from the
// file's content on first request and kept while the file is; saving asks the descriptor's vetoers
// and tells the listeners (topic FileDocumentManagerListener).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.EventListener

abstract class FileDocumentManager {
  abstract fun getDocument(file: VirtualFile): Document?
  abstract fun getCachedDocument(file: VirtualFile): Document?
  abstract fun getFile(document: Document): VirtualFile?
  abstract fun saveDocument(document: Document)
  abstract fun saveAllDocuments()
  abstract fun isDocumentUnsaved(document: Document): Boolean
  abstract fun isFileModified(file: VirtualFile): Boolean
  abstract fun reloadFiles(vararg files: VirtualFile)

  /**
   * Whether the document may be changed now: it is writable and no writing access provider of the
   * project refuses its file (a provider may ask for access, granted later).
   */
  open fun requestWritingStatus(document: Document, project: Project?): WriteAccessStatus {
    val file = getFile(document)
    val refusing = file?.let { com.intellij.openapi.vfs.WritingAccessProvider.getProviders(project).firstOrNull { it.requestWriting(listOf(file)).isNotEmpty() } }
    return WriteAccessStatus(document.isWritable && refusing == null)
  }

  class WriteAccessStatus(private val hasWriteAccess: Boolean) {
    fun hasWriteAccess(): Boolean = hasWriteAccess
  }

  companion object {
    @JvmStatic
    fun getInstance(): FileDocumentManager = service()
  }
}

interface FileDocumentManagerListener : EventListener {
  fun beforeAllDocumentsSaving() {}
  fun beforeDocumentSaving(document: Document) {}
  fun fileContentReloaded(file: VirtualFile, document: Document) {}

  companion object {
    @JvmField
    val TOPIC = Topic(FileDocumentManagerListener::class.java)
  }
}

/** Extension point "com.intellij.fileDocumentSynchronizationVetoer": any one that answers false stops the save or reload. */
abstract class FileDocumentSynchronizationVetoer {
  open fun maySaveDocument(document: Document, isSaveExplicit: Boolean): Boolean = true
  open fun mayReloadFileContent(file: VirtualFile, document: Document): Boolean = true
}
