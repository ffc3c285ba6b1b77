// Stand-in for the host platform's Undo and Redo actions ($Undo, $Redo): they undo or redo the last
// step of the editor's document through the project's undo manager; and for the listener told when
// an undo manager forgets its steps.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.command.impl.UndoManagerImpl
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.util.messages.Topic

open class UndoRedoAction(private val isUndo: Boolean) : AnAction(if (isUndo) "Undo" else "Redo") {
  private fun undoManager(e: AnActionEvent): UndoManager = e.project?.let { UndoManager.getInstance(it) } ?: UndoManager.getGlobalInstance()

  /** The text editor of the context's editor, else the project's selected editor. */
  private fun fileEditor(e: AnActionEvent): FileEditor? {
    val project = e.project ?: return null
    val editor = e.getData(CommonDataKeys.EDITOR)
    val editors = FileEditorManager.getInstance(project)
    return editors.allEditors.filterIsInstance<TextEditor>().firstOrNull { it.editor == editor } ?: editors.selectedEditor
  }

  override fun update(e: AnActionEvent) {
    val manager = undoManager(e)
    e.presentation.isEnabled = if (isUndo) manager.isUndoAvailable(fileEditor(e)) else manager.isRedoAvailable(fileEditor(e))
  }

  override fun actionPerformed(e: AnActionEvent) {
    if (isUndo) undoManager(e).undo(fileEditor(e)) else undoManager(e).redo(fileEditor(e))
  }
}

class UndoAction : UndoRedoAction(true)

class RedoAction : UndoRedoAction(false)

interface UndoManagerStateClearListener {
  fun clearUndoStack(undoManager: UndoManagerImpl, editor: FileEditor?)

  companion object {
    @JvmField
    val TOPIC = Topic(UndoManagerStateClearListener::class.java)
  }
}
