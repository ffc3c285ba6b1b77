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
  /** The editor of the file shown in its tab, when the file is open. */
  fun getSelectedEditor(file: VirtualFile): FileEditor? = getEditors(file).firstOrNull()
  abstract fun closeFile(file: VirtualFile)

  private val topComponents = java.util.concurrent.ConcurrentHashMap<FileEditor, MutableList<javax.swing.JComponent>>()

  /** Shows the component above the editor, below those added before. */
  fun addTopComponent(editor: FileEditor, component: javax.swing.JComponent) {
    topComponents.computeIfAbsent(editor) { java.util.concurrent.CopyOnWriteArrayList() }.add(component)
  }

  fun removeTopComponent(editor: FileEditor, component: javax.swing.JComponent) {
    topComponents[editor]?.remove(component)
  }

  /** The components shown above the editor. */
  fun getTopComponents(editor: FileEditor): List<javax.swing.JComponent> = topComponents[editor].orEmpty()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
