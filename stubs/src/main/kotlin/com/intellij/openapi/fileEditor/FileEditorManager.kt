// Stand-in for the host platform's file editor manager: the files open in a project's editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class FileEditorManager {
  abstract val project: Project
  abstract val selectedEditor: FileEditor?
  abstract val selectedEditors: Array<FileEditor>
  abstract val allEditors: Array<FileEditor>
  abstract val openFiles: Array<VirtualFile>
  /** The file of the selected tab of the current window. */
  abstract val currentFile: VirtualFile?

  abstract fun getEditors(file: VirtualFile): Array<FileEditor>
  fun getAllEditorList(file: VirtualFile): List<FileEditor> = getEditors(file).toList()
  abstract fun closeFile(file: VirtualFile)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
