// Stand-in for the host platform's undo: the undo manager keeps, per project (or for the application),
// a stack of undo steps and one of redo steps. A step is what one command changed in one document
// (consecutive typing commands in a document make one step, until an undo or redo); undo reverts the
// last step of the editor's document in a command of its own and tells the undo/redo listeners, whose
// work ends when the disposable they get is disposed. Also the foreign command processor's switch
// (undo disabled while the backend's command runs) and the document references of a file editor.
package com.intellij.openapi.command.impl

import com.intellij.ide.actions.UndoManagerStateClearListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

class UndoManagerImpl private constructor(val project: Project?) : UndoManager() {
  private class Change(val offset: Int, val oldText: String, val newText: String)

  private class Step(val document: Document, val command: Any, val name: String?) {
    val changes = mutableListOf<Change>()
  }

  private val undoStack = ArrayDeque<Step>()
  private val redoStack = ArrayDeque<Step>()
  private var typingMayMerge = false

  override fun undo(editor: FileEditor?) = undoOrRedo(editor, true)

  override fun redo(editor: FileEditor?) = undoOrRedo(editor, false)

  override fun isUndoAvailable(editor: FileEditor?) = last(undoStack, editor) != null

  override fun isRedoAvailable(editor: FileEditor?) = last(redoStack, editor) != null

  /** The number of steps of the document's stack (of all documents when none is given). */
  fun getStackSize(docRef: DocumentReference?, isUndo: Boolean): Int =
    (if (isUndo) undoStack else redoStack).count { docRef == null || it.document == docRef.document }

  /** Forgets the steps of the editor's document (all steps when there is no editor) and tells the clear listeners. */
  fun clearStacks(editor: FileEditor?) {
    val document = documentOf(editor)
    undoStack.removeAll { document == null || it.document == document }
    redoStack.removeAll { document == null || it.document == document }
    ApplicationManager.getApplication().messageBus.syncPublisher(UndoManagerStateClearListener.TOPIC).clearUndoStack(this, editor)
  }

  /** The steps of the stacks, newest last, as text. */
  fun dump(editor: FileEditor?): String {
    fun describe(stack: ArrayDeque<Step>) = stack.filter { documentOf(editor).let { d -> d == null || it.document == d } }
      .joinToString { step -> "${step.name}: " + step.changes.joinToString { "${it.offset} '${it.oldText}'->'${it.newText}'" } }
    return "undo [${describe(undoStack)}], redo [${describe(redoStack)}]"
  }

  private fun last(stack: ArrayDeque<Step>, editor: FileEditor?): Step? = documentOf(editor).let { document -> stack.lastOrNull { document == null || it.document == document } }

  private fun undoOrRedo(editor: FileEditor?, isUndo: Boolean) {
    val from = if (isUndo) undoStack else redoStack
    val step = last(from, editor) ?: return
    from.remove(step)
    typingMayMerge = false
    val disposable = Disposer.newDisposable(if (isUndo) "Undo" else "Redo")
    ApplicationManager.getApplication().messageBus.syncPublisher(UndoRedoListener.TOPIC).undoRedoStarted(project, this, editor, isUndo, disposable)
    undoing = true
    try {
      CommandProcessor.getInstance().executeCommand(project, {
        val document = step.document
        if (isUndo) step.changes.asReversed().forEach { document.replaceString(it.offset, it.offset + it.newText.length, it.oldText) }
        else step.changes.forEach { document.replaceString(it.offset, it.offset + it.oldText.length, it.newText) }
        // The caret goes where the step began (undo) or ended (redo).
        val caret = if (isUndo) step.changes.first().let { it.offset + it.oldText.length } else step.changes.last().let { it.offset + it.newText.length }
        (editor as? TextEditor)?.editor?.caretModel?.moveToOffset(caret)
      }, if (isUndo) "Undo" else "Redo", null)
    }
    finally {
      undoing = false
      Disposer.dispose(disposable)
    }
    (if (isUndo) redoStack else undoStack).addLast(step)
  }

  private fun record(event: DocumentEvent, command: Any, name: String?) {
    val last = undoStack.lastOrNull()
    val step = if (last != null && last.document == event.document && (last.command === command || typingMayMerge && name == TYPING && last.name == TYPING)) last
    else Step(event.document, command, name).also { undoStack.addLast(it); redoStack.clear() }
    step.changes += Change(event.offset, event.oldFragment.toString(), event.newFragment.toString())
    typingMayMerge = name == TYPING
  }

  companion object {
    private const val TYPING = "Typing"
    private val instances = ConcurrentHashMap<Any, UndoManagerImpl>()
    private val application = Any()

    @Volatile
    private var undoing = false

    internal fun of(project: Project?): UndoManagerImpl = instances.getOrPut(project ?: application) { UndoManagerImpl(project) }

    /** Takes the change into the undo steps of the running command's project; changes out of commands, or made by undo, are not undoable. */
    fun documentChanged(event: DocumentEvent) {
      val processor = CommandProcessor.getInstance()
      val command = processor.outermostCommand ?: return
      // The document's own switch (UndoUtil) is not checked here, unlike the platform, which
      // records nothing for such a document.
      if (undoing || processor.isUndoTransparentActionInProgress || ForeignCommandProcessor.getInstance().undoDisabled) return
      of(processor.outermostCommandProject).record(event, command, processor.outermostCommandName)
    }
  }
}

/** Told when an undo or redo starts; the disposable is disposed when it has ended. */
interface UndoRedoListener {
  fun undoRedoStarted(project: Project?, undoManager: UndoManager, editor: FileEditor?, isUndo: Boolean, disposable: Disposable)

  companion object {
    @JvmField
    val TOPIC = Topic(UndoRedoListener::class.java)
  }
}

/** Runs the commands of another side (the backend): while undo is disabled, changes are not undoable here. */
class ForeignCommandProcessor private constructor() {
  @Volatile
  var undoDisabled = false

  companion object {
    private val instance = ForeignCommandProcessor()

    @JvmStatic
    fun getInstance(): ForeignCommandProcessor = instance
  }
}

object UndoDocumentUtil {
  /** The documents a file editor shows, as undo refers to them; null for an editor of no document. */
  @JvmStatic
  fun getDocRefs(editor: FileEditor?): Array<DocumentReference>? = (editor as? TextEditor)?.editor?.document?.let { arrayOf(DocumentReference(it)) }
}

private fun documentOf(editor: FileEditor?): Document? = (editor as? TextEditor)?.editor?.document
