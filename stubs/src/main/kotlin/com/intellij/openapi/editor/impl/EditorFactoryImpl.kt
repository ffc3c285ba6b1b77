// Stand-in for the host platform's editor factory implementation.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class EditorFactoryImpl : EditorFactory() {
  private val editors = CopyOnWriteArrayList<Editor>()
  private val listeners = CopyOnWriteArrayList<EditorFactoryListener>()

  override val allEditors: Array<Editor> get() = editors.toTypedArray()

  private fun allListeners() = listenerEp.extensionList + listeners

  override fun createDocument(text: CharSequence): Document = DocumentImpl(text)

  /**
   * Documents of this stub take changes without a write action anyway, so the flag changes nothing
   * here; in the platform it is what lifts the write-access check.
   */
  override fun createDocument(allowUpdatesWithoutWriteAction: Boolean): Document = DocumentImpl("", allowUpdatesWithoutWriteAction)

  override fun createEditor(document: Document, project: Project?, kind: EditorKind): Editor = create(document, project, kind, false)

  override fun createViewer(document: Document, project: Project?, kind: EditorKind): Editor = create(document, project, kind, true)

  /** A main editor of the file; [init] runs before the listeners hear of the editor. */
  fun createMainEditor(document: Document, project: Project, file: VirtualFile, highlighter: EditorHighlighter, init: (EditorImpl) -> Unit): EditorImpl =
    create(document, project, EditorKind.MAIN_EDITOR, false) {
      it.file = file
      it.highlighter = highlighter
      init(it)
    }

  private fun create(document: Document, project: Project?, kind: EditorKind, isViewer: Boolean, init: (EditorImpl) -> Unit = {}): EditorImpl {
    val editor = EditorImpl(document, project, kind, isViewer)
    editor.putUserData(KERNEL_EDITOR_ID_KEY, EditorId.create())
    init(editor)
    editors.add(editor)
    allListeners().forEach { it.editorCreated(EditorFactoryEvent(this, editor)) }
    return editor
  }

  override fun releaseEditor(editor: Editor) {
    if (!editors.remove(editor)) return
    try {
      allListeners().forEach { it.editorReleased(EditorFactoryEvent(this, editor)) }
    }
    finally {
      (editor as EditorImpl).release()
    }
  }

  override fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  companion object {
    private val listenerEp = ExtensionPointName<EditorFactoryListener>("com.intellij.editorFactoryListener")
  }
}
