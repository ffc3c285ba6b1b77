// Stand-in for the host platform's console view (a panel): printed text goes into a viewer editor of the
// project; after each print the console filters (the defaults of the descriptor's console filter
// providers) look at the new lines, the heavy ones over a copy of them, and the hyperlinks and
// highlights they find are kept with their offsets in the console's text. A console builder makes
// a console with more filters.
package com.intellij.execution.impl

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.FilterMixin
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.ui.UIUtil
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

open class ConsoleViewImpl(val project: Project, viewer: Boolean) : JPanel(java.awt.BorderLayout()), ConsoleView {
  val editor: EditorEx = EditorFactory.getInstance().let { factory ->
    val document = factory.createDocument("")
    (if (viewer) factory.createViewer(document, project, EditorKind.CONSOLE) else factory.createEditor(document, project, EditorKind.CONSOLE)) as EditorEx
  }
  /** The defaults of the console filter providers, and those a console builder adds. */
  internal val filters: MutableList<Filter> = ConsoleFilterProvider.FILTER_PROVIDERS.extensionList.flatMapTo(CopyOnWriteArrayList()) { it.getDefaultFilters(project).filterNotNull() }

  /** The hyperlinks and highlights the filters found so far. */
  val results: MutableList<Filter.ResultItem> = CopyOnWriteArrayList()

  init {
    editor.putUserData(CONSOLE_VIEW_IN_EDITOR_VIEW, this)
    add(editor.component, java.awt.BorderLayout.CENTER)
  }

  override fun getComponent(): JComponent = this

  /** Heavy filters run in every console here. */
  fun allowHeavyFilters() {}

  fun dispose() = EditorFactory.getInstance().releaseEditor(editor)

  override fun print(text: String, contentType: ConsoleViewContentType) = UIUtil.invokeAndWaitIfNeeded {
    val document = editor.document
    val startOffset = document.textLength
    val startLine = if (startOffset == 0) 0 else document.getLineNumber(startOffset)
    document.insertString(startOffset, text)
    runFilters(startLine, document.lineCount - 1)
  }

  private fun runFilters(firstLine: Int, lastLine: Int) {
    val document = editor.document
    for (line in firstLine..lastLine) {
      val lineText = document.getText(com.intellij.openapi.util.TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line)))
      val entireLength = document.getLineEndOffset(line)
      filters.forEach { filter -> filter.applyFilter(lineText, entireLength)?.let { results.addAll(it.resultItems) } }
    }
    val startOffset = document.getLineStartOffset(firstLine)
    val copy = DocumentImpl(document.getText(com.intellij.openapi.util.TextRange(startOffset, document.textLength)))
    for (filter in filters) {
      if (filter is FilterMixin && filter.shouldRunHeavy()) {
        filter.applyHeavyFilter(copy, startOffset, firstLine) { results.addAll(it.resultItems) }
      }
    }
  }

  companion object {
    @JvmField
    val CONSOLE_VIEW_IN_EDITOR_VIEW = Key.create<ConsoleViewImpl>("CONSOLE_VIEW_IN_EDITOR_VIEW")
  }
}
