// Stand-in for the host debugger's renderer of values shown after the end of a line: its text, and
// where a click on it lands (the text, or the remove-watch mark after it). No painting.
package com.intellij.xdebugger.impl.inline

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.SimpleColoredText

abstract class InlineDebugRendererBase : EditorCustomElementRenderer {
  abstract val presentation: SimpleColoredText
  var specialRenderId: String = ""
  /** Whether the mouse is over the inlay. */
  var isHovered: Boolean = false
    private set

  /** Where the text starts (after a gap) and where the remove-watch mark starts, in the inlay. */
  protected val textStartXCoordinate: Int get() = EditorImpl.COLUMN_WIDTH
  protected val removeXCoordinate: Int get() = textStartXCoordinate + presentation.toString().length * EditorImpl.COLUMN_WIDTH

  abstract fun calculateIsInExecutionPoint(): Boolean
  abstract fun isCustomNode(): Boolean
  abstract fun isErrorMessage(): Boolean

  override fun calcWidthInPixels(inlay: Inlay<*>): Int = removeXCoordinate + (if (isCustomNode()) EditorImpl.COLUMN_WIDTH else 0)

  fun onMouseMove(inlay: Inlay<*>, event: EditorMouseEvent) {
    isHovered = true
  }

  fun onMouseExit(inlay: Inlay<*>) {
    isHovered = false
  }

  override fun toString() = presentation.toString()
}
