package com.intellij.platform.frontend.split.base.undo

import com.intellij.openapi.command.impl.UndoManagerImpl
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

/**
 * The frontend's hold on the undo manager of a project (of the application when there is none):
 * an undo or redo done here only, the sizes of its stacks, a dump of them, and clearing them.
 */
class FrontendUndoManager private constructor(private val undoManager: UndoManagerImpl) {
  /**
   * Undoes or redoes on this client's undo manager only, for the given editor or none.
   */
  fun performLocalUndoRedo(editor: FileEditor?, isUndo: Boolean) {
    if (isUndo) undoManager.undo(editor) else undoManager.redo(editor)
  }

  /** The size of the undo (true) or redo (false) stack of the document; of the whole project when there is none. */
  fun getStackSize(docRef: DocumentReference?, isUndo: Boolean): Int = undoManager.getStackSize(docRef, isUndo)

  /**
   * The reason leads the dump, e.g. "undo failed: " followed by the stacks.
   */
  fun dumpState(editor: FileEditor?, reason: String): String = "$reason: ${undoManager.dump(editor)}"

  fun clearStacks(editor: FileEditor?) = undoManager.clearStacks(editor)

  companion object {
    // Builds a new wrapper on each call; it keeps no state of its own. The cast fails with
    // ClassCastException when the registered manager is another implementation.
    fun getInstance(project: Project?): FrontendUndoManager =
      FrontendUndoManager((project?.let { UndoManager.getInstance(it) } ?: UndoManager.getGlobalInstance()) as UndoManagerImpl)
  }
}
