/*
 * Refreshes a file's modified flag, first in the document manager. It then does the same in the
 * inner text editors of preview split editors showing that file in any open project.
 */
package com.jetbrains.thinclient.document

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.fileEditor.impl.text.TextEditorImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile

internal fun updateModifiedProperty(file: VirtualFile) {
  FileDocumentManagerImpl.updateModifiedProperty(file)
  for (project in ProjectManager.getInstance().openProjects) {
    val allEditor = FileEditorManager.getInstance(project).getAllEditorList(file)
    for (editor in allEditor) {
      // Editors that are not part of a TextEditorWithPreview are skipped. An inner editor is
      // refreshed only when it is a TextEditorImpl.
      val textEditor: TextEditorWithPreview = TextEditorWithPreview.getParentSplitEditor(editor) ?: continue
      val textEditorInner: TextEditor = textEditor.getTextEditor()
      if (textEditorInner is TextEditorImpl) {
        textEditorInner.updateModifiedProperty()
      }
    }
  }
}
