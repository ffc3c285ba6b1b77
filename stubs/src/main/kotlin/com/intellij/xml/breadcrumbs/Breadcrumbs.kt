// Stand-in for the host platform's breadcrumb component of a text editor: it shows the crumbs that
// the first collector handling the file gives at the caret, and computes them again (later, on the UI thread) when
// the collector says they changed or the caret moves. Headless, the component is the list of crumbs.
package com.intellij.xml.breadcrumbs

import com.intellij.codeInsight.breadcrumbs.FileBreadcrumbsCollector
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.breadcrumbs.Crumb

/** A crumb that leads to its place in the editor. */
interface NavigatableCrumb : Crumb {
  fun navigate(editor: Editor, withSelection: Boolean)
  fun getHighlightRange(): TextRange?
}

/** The breadcrumbs shown above or below a text editor. */
class BreadcrumbsComponent internal constructor(val editor: Editor, val file: VirtualFile, val above: Boolean, private val collector: FileBreadcrumbsCollector) {
  internal val disposable = Disposer.newDisposable("Breadcrumbs of ${file.name}")

  @Volatile
  var crumbs: List<Crumb> = emptyList()
    private set

  internal fun update() {
    crumbs = collector.computeCrumbs(file, editor.document, editor.caretModel.offset, null).toList()
  }

  /** Updates later on the UI thread, as the component refreshes after a change, not inside it. */
  internal fun queueUpdate() = java.awt.EventQueue.invokeLater { if (of(editor) === this) update() }

  companion object {
    private val KEY = Key<BreadcrumbsComponent>("BreadcrumbsComponent")

    /** The breadcrumbs of the editor, if it shows any. */
    fun of(editor: Editor): BreadcrumbsComponent? = editor.getUserData(KEY)

    internal fun set(editor: Editor, component: BreadcrumbsComponent?) = editor.putUserData(KEY, component)
  }
}

/** Builds the breadcrumbs of the text editor of the file again, as the collectors now decide. */
fun reinitBreadcrumbComponent(textEditor: TextEditor, fileEditorManager: FileEditorManager, file: VirtualFile, above: Boolean) {
  val editor = textEditor.editor
  BreadcrumbsComponent.of(editor)?.let { Disposer.dispose(it.disposable) }
  BreadcrumbsComponent.set(editor, null)
  val project = fileEditorManager.project
  val collector = ExtensionsArea.getProjectExtensions<FileBreadcrumbsCollector>("com.intellij.fileBreadcrumbsCollector", project)
                    .firstOrNull { it.handlesFile(file) } ?: return
  val component = BreadcrumbsComponent(editor, file, above, collector)
  BreadcrumbsComponent.set(editor, component)
  collector.watchForChanges(file, editor, component.disposable) { component.queueUpdate() }
  editor.caretModel.addCaretListener(object : CaretListener {
    override fun caretPositionChanged(event: CaretEvent) = component.queueUpdate()
  }, component.disposable)
  component.update()
}
