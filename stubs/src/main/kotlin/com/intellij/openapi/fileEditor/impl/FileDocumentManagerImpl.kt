// Stand-in for the host platform's file document manager implementation. A document is unsaved
// from its first change after loading or saving until the next save; the document of a file that is
// not writable is read-only, and follows the file's writable flag as it changes.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.FileDocumentSynchronizationVetoer
import com.intellij.openapi.vfs.BulkFileListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import java.util.Collections
import java.util.WeakHashMap

open class FileDocumentManagerImpl : FileDocumentManager() {
  private val documents = Collections.synchronizedMap(WeakHashMap<VirtualFile, Document>())
  private val files = Collections.synchronizedMap(WeakHashMap<Document, VirtualFile>())
  private val savedStamps = Collections.synchronizedMap(WeakHashMap<Document, Long>())

  private val publisher get() = ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC)

  init {
    ApplicationManager.getApplication().messageBus.connect().subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
      override fun after(events: List<VFileEvent>) {
        for (event in events.filterIsInstance<VFilePropertyChangeEvent>().filter { it.propertyName == VirtualFile.PROP_WRITABLE }) {
          getCachedDocument(event.file)?.setReadOnly(event.newValue != true)
        }
      }
    })
  }

  override fun getDocument(file: VirtualFile): Document? {
    getCachedDocument(file)?.let { return it }
    // Always decodes UTF-8 and keeps line separators as they are; the platform uses the file's
    // charset and turns separators into \n.
    val document = DocumentImpl(String(file.contentsToByteArray(), Charsets.UTF_8))
    if (!file.isWritable) document.setReadOnly(true)
    synchronized(documents) {
      documents[file]?.let { return it }
      documents[file] = document
      files[document] = file
      savedStamps[document] = document.modificationStamp
    }
    return document
  }

  /** The file's document; one per file whatever the project. */
  fun getDocument(file: VirtualFile, project: com.intellij.openapi.project.Project?): Document? = getDocument(file)

  override fun getCachedDocument(file: VirtualFile): Document? = documents[file]

  override fun getFile(document: Document): VirtualFile? = files[document]

  override fun isDocumentUnsaved(document: Document): Boolean = savedStamps[document]?.let { it != document.modificationStamp } ?: false

  override fun isFileModified(file: VirtualFile): Boolean = getCachedDocument(file)?.let(::isDocumentUnsaved) ?: false

  override fun saveAllDocuments() {
    publisher.beforeAllDocumentsSaving()
    files.keys.toList().filter(::isDocumentUnsaved).forEach(::saveDocument)
  }

  /** Writes the document to its file unless a vetoer refuses; the file's system does the write. */
  override fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    if (!isDocumentUnsaved(document)) return
    if (vetoers.extensionList.any { !it.maySaveDocument(document, true) }) return
    publisher.beforeDocumentSaving(document)
    // Writes UTF-8 whatever the file's charset, unlike the platform.
    file.setBinaryContent(document.text.toByteArray(Charsets.UTF_8))
    savedStamps[document] = document.modificationStamp
  }

  override fun reloadFiles(vararg files: VirtualFile) {
    for (file in files) {
      val document = getCachedDocument(file) ?: continue
      if (vetoers.extensionList.any { !it.mayReloadFileContent(file, document) }) continue
      document.setText(String(file.contentsToByteArray(), Charsets.UTF_8))
      savedStamps[document] = document.modificationStamp
      publisher.fileContentReloaded(file, document)
    }
  }

  /** Takes the document's text from its file again, dropping unsaved changes. */
  fun reloadFromDisk(document: Document, project: com.intellij.openapi.project.Project?) {
    val file = getFile(document) ?: return
    document.setText(String(file.contentsToByteArray(), Charsets.UTF_8))
    savedStamps[document] = document.modificationStamp
    publisher.fileContentReloaded(file, document)
  }

  companion object {
    private val vetoers = ExtensionPointName<FileDocumentSynchronizationVetoer>("com.intellij.fileDocumentSynchronizationVetoer")

    /**
     * Takes the file's modification stamp as the document's saved state (the file's system saved the
     * document elsewhere when the stamps meet), and tells the file's open editors.
     */
    @JvmStatic
    fun updateModifiedProperty(file: VirtualFile) {
      val manager = getInstance() as FileDocumentManagerImpl
      val document = manager.getCachedDocument(file) ?: return
      if (document.modificationStamp == file.modificationStamp) manager.savedStamps[document] = document.modificationStamp
      for (project in com.intellij.openapi.project.ProjectManager.getInstance().openProjects) {
        com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).getEditors(file)
          .filterIsInstance<com.intellij.openapi.fileEditor.impl.text.TextEditorImpl>().forEach { it.updateModifiedProperty() }
      }
    }
  }
}
