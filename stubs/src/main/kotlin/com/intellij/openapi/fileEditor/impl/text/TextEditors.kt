// Stand-in for the host platform's text file editors: a text editor wraps an editor of the file's
// document; releasing the file editor releases its editor. The provider creates the editor through
// the editor factory.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.ide.DataManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.toolbar.floating.EditorFloatingToolbar
import com.intellij.openapi.editor.toolbar.floating.FloatingToolbarProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.editor.impl.EditorFactoryImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import javax.swing.JComponent

open class TextEditorImpl(val project: Project, private val virtualFile: VirtualFile, val provider: FileEditorProvider, private val editorImpl: EditorImpl) :
  UserDataHolderBase(), TextEditor {
  private val changes = PropertyChangeSupport(this)
  private var modified = isModified()

  /** The editor's floating toolbars, one per provider; each provider shows and hides its own. */
  val floatingToolbars: List<EditorFloatingToolbar> = FloatingToolbarProvider.EP_NAME.extensionList.map { provider ->
    EditorFloatingToolbar(provider).also { provider.register(DataManager.getInstance().getDataContext(editorImpl.contentComponent), it, this) }
  }

  override val editor: Editor get() = editorImpl
  override fun getFile(): VirtualFile = virtualFile
  override fun getComponent(): JComponent = editorImpl.component
  override fun getPreferredFocusedComponent(): JComponent = editorImpl.contentComponent
  override fun getName(): String = "Text"
  override fun setState(state: FileEditorState) {
    if (state is TextEditorState) editorImpl.caretModel.moveToOffset(state.caretOffset.coerceAtMost(editorImpl.document.textLength))
  }

  override fun getState(level: com.intellij.openapi.fileEditor.FileEditorStateLevel): FileEditorState = TextEditorState(editorImpl.caretModel.offset)
  override fun isModified(): Boolean = FileDocumentManager.getInstance().isDocumentUnsaved(editorImpl.document)

  // Callers read the file as a property.
  val file: VirtualFile @JvmName("file") get() = getFile()
  override fun isValid(): Boolean = virtualFile.isValid && !editorImpl.isDisposed

  override fun addPropertyChangeListener(listener: PropertyChangeListener) = changes.addPropertyChangeListener(listener)
  override fun removePropertyChangeListener(listener: PropertyChangeListener) = changes.removePropertyChangeListener(listener)

  /** Tells the listeners when the modified state has changed since last asked. */
  fun updateModifiedProperty() {
    val old = modified
    modified = isModified()
    changes.firePropertyChange("modified", old, modified)
  }

  override fun dispose() {
    if (!editorImpl.isDisposed) EditorFactory.getInstance().releaseEditor(editorImpl)
  }

  override fun toString() = "TextEditorImpl(file=${virtualFile.name})"
}

/** Where a text editor stands: its caret. */
data class TextEditorState(val caretOffset: Int) : FileEditorState

open class PsiAwareTextEditorImpl(project: Project, file: VirtualFile, provider: FileEditorProvider, editor: EditorImpl) :
  TextEditorImpl(project, file, provider, editor)

/** Runs what waits for an editor's content once the editor is loaded; editors here load at once. */
class AsyncEditorLoader {
  companion object {
    @JvmField
    val ASYNC_LOADER = Key<AsyncEditorLoader>("ASYNC_LOADER")

    fun performWhenLoaded(editor: Editor, runnable: Runnable) = runnable.run()
  }
}

open class PsiAwareTextEditorProvider : FileEditorProvider {
  /**
   * Any non-directory is accepted here, binary files included; the platform accepts only text
   * files small enough to load.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean = !file.isDirectory

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: error("No document for $file")
    return createEditorFor(project, file, document)
  }

  open suspend fun createFileEditor(project: Project, file: VirtualFile, document: Document?, editorCoroutineScope: CoroutineScope): FileEditor =
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      createEditorFor(project, file, document ?: FileDocumentManager.getInstance().getDocument(file) ?: error("No document for $file"))
    }

  private fun createEditorFor(project: Project, file: VirtualFile, document: Document): TextEditor {
    val highlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(project, file)
    val editor = initializeEditor(EditorFactory.getInstance() as EditorFactoryImpl, document, project, file, highlighter, AsyncEditorLoader())
    return PsiAwareTextEditorImpl(project, file, this, editor)
  }

  open fun initializeEditor(factory: EditorFactoryImpl, effectiveDocument: Document, project: Project, file: VirtualFile,
                            highlighter: EditorHighlighter, asyncLoader: AsyncEditorLoader): EditorImpl =
    factory.createMainEditor(effectiveDocument, project, file, highlighter) { it.putUserData(AsyncEditorLoader.ASYNC_LOADER, asyncLoader) }

  override fun getEditorTypeId(): String = "text-editor"

  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.NONE
}

/** Runs the action once the editor is loaded; editors here load at once. */
fun performWhenLoaded(editor: TextEditor, action: () -> Unit) = action()

/** Finds the text editors of editors. */
open class TextEditorProvider : PsiAwareTextEditorProvider() {
  /** The text editor an open tab shows the editor in; a text editor of its own when no tab shows it. */
  fun getTextEditor(editor: Editor): TextEditor {
    val project = editor.project
    val open = project?.let { com.intellij.openapi.fileEditor.FileEditorManager.getInstance(it).allEditors }.orEmpty()
    return open.filterIsInstance<TextEditor>().firstOrNull { it.editor == editor }
           ?: TextEditorImpl(project ?: error("$editor has no project"), editor.virtualFile ?: error("$editor has no file"), this, editor as EditorImpl)
  }

  companion object {
    private val instance = TextEditorProvider()

    @JvmStatic
    fun getInstance(): TextEditorProvider = instance
  }
}
