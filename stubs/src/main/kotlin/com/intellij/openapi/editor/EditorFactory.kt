// Stand-in for the host platform's editor factory: it creates documents and editors, keeps the
// editors until they are released, and tells the registered listeners (the descriptor's
// "editorFactoryListener" extensions and those added in code).
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.project.Project
import java.util.stream.Stream

abstract class EditorFactory {
  abstract val allEditors: Array<Editor>
  val editorList: List<Editor> get() = allEditors.toList()

  abstract fun createDocument(text: CharSequence): Document
  /** A new empty document; [allowUpdatesWithoutWriteAction] lets it change off the UI thread. */
  abstract fun createDocument(allowUpdatesWithoutWriteAction: Boolean): Document
  abstract fun createEditor(document: Document, project: Project?, kind: EditorKind): Editor
  fun createEditor(document: Document, project: Project?): Editor = createEditor(document, project, EditorKind.UNTYPED)
  abstract fun createViewer(document: Document, project: Project?, kind: EditorKind): Editor
  fun createViewer(document: Document, project: Project?): Editor = createViewer(document, project, EditorKind.UNTYPED)

  /** An editor (or viewer) of the document that shows the file. */
  fun createEditor(document: Document, project: Project?, file: com.intellij.openapi.vfs.VirtualFile, isViewer: Boolean): Editor =
    (if (isViewer) createViewer(document, project) else createEditor(document, project)).also { (it as? com.intellij.openapi.editor.ex.EditorEx)?.file = file }
  abstract fun releaseEditor(editor: Editor)
  abstract fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable)

  /** The live editors of the document, of the project when one is given. */
  fun editors(document: Document, project: Project?): Stream<Editor> =
    allEditors.filter { it.document == document && (project == null || it.project == null || it.project == project) }.stream()

  /** Tells listeners of every editor, those there now and those created later. */
  val eventMulticaster: EditorEventMulticaster by lazy { EditorEventMulticaster(this) }

  companion object {
    @JvmStatic
    fun getInstance(): EditorFactory = service()
  }
}

class EditorEventMulticaster internal constructor(private val factory: EditorFactory) {
  /** The listener hears the carets of all editors until the disposable is disposed. */
  fun addCaretListener(listener: com.intellij.openapi.editor.event.CaretListener, parentDisposable: Disposable) {
    factory.allEditors.forEach { it.caretModel.addCaretListener(listener, parentDisposable) }
    factory.addEditorFactoryListener(object : EditorFactoryListener {
      override fun editorCreated(event: com.intellij.openapi.editor.event.EditorFactoryEvent) = event.editor.caretModel.addCaretListener(listener, parentDisposable)
    }, parentDisposable)
  }
}
