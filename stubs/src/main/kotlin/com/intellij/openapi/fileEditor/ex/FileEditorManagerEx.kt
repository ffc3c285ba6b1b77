// Stand-in for the host platform's extended file editor manager and the editor-with-provider pair.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

data class FileEditorWithProvider(val fileEditor: FileEditor, val provider: FileEditorProvider)

abstract class FileEditorManagerEx : FileEditorManager() {
  abstract val windows: Array<EditorWindow>

  /** Takes the colours of the file's tabs from the tab colour providers again. */
  abstract fun updateFileColor(file: VirtualFile)

  /** Closes the file's tab in the window. */
  abstract fun closeFile(file: VirtualFile, window: EditorWindow)

  /** Opens the file in the window (the current one when null) and answers its composite (without editors when none opens it). */
  abstract fun openFile(file: VirtualFile, window: EditorWindow?, options: FileEditorOpenOptions): FileEditorComposite

  companion object {
    @JvmStatic
    fun getInstanceEx(project: Project): FileEditorManagerEx = getInstance(project) as FileEditorManagerEx

    suspend fun getInstanceExAsync(project: Project): FileEditorManagerEx = getInstanceEx(project)

    /** The project's manager if it was created already. */
    @JvmStatic
    fun getInstanceExIfCreated(project: Project): FileEditorManagerEx? =
      project.getServiceIfCreated(com.intellij.openapi.fileEditor.FileEditorManager::class.java) as? FileEditorManagerEx
  }
}
