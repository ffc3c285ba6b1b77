// Stand-in for the host platform's file editors: the editors of a file tab (text or other), their
// providers, and the events of the file editor manager.
package com.intellij.openapi.fileEditor

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.beans.PropertyChangeListener
import java.util.EventListener
import javax.swing.JComponent

interface FileEditorState

/** How much of an editor's state is asked for. */
enum class FileEditorStateLevel { FULL, UNDO, NAVIGATION }

/** The state of an editor that keeps none. */
private object NoFileEditorState : FileEditorState

interface FileEditor : UserDataHolder, Disposable {
  fun getComponent(): JComponent
  fun getPreferredFocusedComponent(): JComponent?
  fun getName(): String
  fun setState(state: FileEditorState)
  /** The editor's state (where it stands in its file), to give another editor of the file. */
  fun getState(level: FileEditorStateLevel): FileEditorState = NoFileEditorState
  /** Takes the state; [exactState] asks for it as it was rather than adjusted to the editor. */
  fun setState(state: FileEditorState, exactState: Boolean) = setState(state)
  fun isModified(): Boolean
  fun isValid(): Boolean
  fun addPropertyChangeListener(listener: PropertyChangeListener)
  fun removePropertyChangeListener(listener: PropertyChangeListener)
  fun getFile(): VirtualFile?
  val structureViewBuilder: StructureViewBuilder? get() = null
}

// Callers read the getters above as properties.
val FileEditor.file: VirtualFile? get() = getFile()
val FileEditor.name: String get() = getName()
val FileEditor.component: JComponent get() = getComponent()

interface TextEditor : FileEditor {
  val editor: Editor
}

/** A text editor split with a preview of the file; a text editor is shown in at most one. */
open class TextEditorWithPreview(private val textEditor: TextEditor) {
  init {
    textEditor.putUserData(PARENT_SPLIT_EDITOR_KEY, this)
  }

  fun getTextEditor(): TextEditor = textEditor

  companion object {
    private val PARENT_SPLIT_EDITOR_KEY = Key<TextEditorWithPreview>("parentSplit")

    /** The split editor that shows the file editor, if one does. */
    fun getParentSplitEditor(fileEditor: FileEditor?): TextEditorWithPreview? = fileEditor?.getUserData(PARENT_SPLIT_EDITOR_KEY)
  }
}

enum class FileEditorPolicy { NONE, HIDE_DEFAULT_EDITOR, PLACE_BEFORE_DEFAULT_EDITOR, PLACE_AFTER_DEFAULT_EDITOR, HIDE_OTHER_EDITORS }

/** The editors open on one file in one window. */
interface FileEditorComposite {
  val allEditors: List<FileEditor>
}

object FileEditorManagerKeys {
  @JvmField
  val DUMB_AWARE = Key<Boolean>("DUMB_AWARE")
}

class FileEditorManagerEvent(
  val manager: FileEditorManager,
  val oldFile: VirtualFile?,
  val oldEditor: FileEditor?,
  val newFile: VirtualFile?,
  val newEditor: FileEditor?,
) {
  override fun toString() = "FileEditorManagerEvent(old=$oldFile, new=$newFile)"
}

/** Listener of a project's file editor manager (descriptor: projectListeners). */
interface FileEditorManagerListener : EventListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}
  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    @JvmField
    val FILE_EDITOR_MANAGER = Topic(FileEditorManagerListener::class.java)
  }
}
