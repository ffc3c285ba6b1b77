// Stand-in for the host platform's undo manager (of a project, or of the application) and of the
// reference to a document that undo keeps: the changes made in commands are undone and redone step by
// step (see UndoManagerImpl).
package com.intellij.openapi.command.undo

import com.intellij.openapi.command.impl.UndoManagerImpl
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

abstract class UndoManager {
  abstract fun undo(editor: FileEditor?)
  abstract fun redo(editor: FileEditor?)
  abstract fun isUndoAvailable(editor: FileEditor?): Boolean
  abstract fun isRedoAvailable(editor: FileEditor?): Boolean

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UndoManager = UndoManagerImpl.of(project)

    @JvmStatic
    fun getGlobalInstance(): UndoManager = UndoManagerImpl.of(null)
  }
}

/** A document as undo refers to it. */
data class DocumentReference(val document: Document)
