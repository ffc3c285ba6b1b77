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
  abstract fun releaseEditor(editor: Editor)
  abstract fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable)

  /** The live editors of the document, of the project when one is given. */
  fun editors(document: Document, project: Project?): Stream<Editor> =
    allEditors.filter { it.document == document && (project == null || it.project == null || it.project == project) }.stream()

  companion object {
    @JvmStatic
    fun getInstance(): EditorFactory = service()
  }
}
