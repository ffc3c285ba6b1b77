// Stand-in for the host platform's editor history of a project (a project service): the files that
// were open in its editors and closed since, and the kinds of files it keeps.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class EditorHistoryManager(project: Project) {
  private val closed = ConcurrentHashMap.newKeySet<VirtualFile>()

  init {
    project.messageBus.connect().subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        closed.add(file)
      }
    })
  }

  /** Whether the file was open in an editor before. */
  fun hasBeenOpen(file: VirtualFile): Boolean = file in closed

  /** A file of a non-local file system that the history still keeps. */
  interface IncludeInEditorHistoryFile

  companion object {
    @JvmStatic
    fun getInstance(project: Project): EditorHistoryManager = project.service()
  }
}
