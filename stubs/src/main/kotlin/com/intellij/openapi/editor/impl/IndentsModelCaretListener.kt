// Stand-in for the host platform's caret listener of indent guides: on a caret move it takes the
// caret's guide and shows the hint of its construct when the construct's start line is out of view.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.IndentGuideDescriptor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener

open class IndentsModelCaretListener(private val editor: EditorImpl) : CaretListener {
  /** The hint shown last; null when none. */
  var shownHint: IndentGuideDescriptor? = null
    private set

  override fun caretPositionChanged(event: CaretEvent) {
    shownHint = null
    val guide = getCaretIndentGuide(event) ?: return
    if (shouldShowHint(editor, guide.startLine)) showHint(guide)
  }

  /**
   * Null here, so no hint ever shows unless a subclass overrides this; the platform asks the
   * editor's indents model.
   */
  protected open fun getCaretIndentGuide(event: CaretEvent): IndentGuideDescriptor? = null

  protected open fun showHint(newGuide: IndentGuideDescriptor) {
    shownHint = newGuide
  }

  /** A hint is worth showing when the line lies above the visible area. */
  protected fun shouldShowHint(editor: Editor, line: Int): Boolean = editor.visualLineToY(line) < editor.scrollingModel.visibleArea.y
}
