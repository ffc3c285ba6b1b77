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

  /** The inlay the renderer was last measured for. */
  private var inlay: Inlay<*>? = null

  /** Where the text starts (after a gap) and where the remove-watch mark starts, in the editor. */
  protected val textStartXCoordinate: Int get() = (inlay?.let { it.editor.offsetToXY(it.offset).x } ?: 0) + EditorImpl.COLUMN_WIDTH
  protected val removeXCoordinate: Int get() = textStartXCoordinate + presentation.toString().length * EditorImpl.COLUMN_WIDTH

  abstract fun calculateIsInExecutionPoint(): Boolean
  abstract fun isCustomNode(): Boolean
  abstract fun isErrorMessage(): Boolean

  override fun calcWidthInPixels(inlay: Inlay<*>): Int {
    this.inlay = inlay
    return (presentation.toString().length + if (isCustomNode()) 2 else 1) * EditorImpl.COLUMN_WIDTH
  }

  fun onMouseMove(inlay: Inlay<*>, event: EditorMouseEvent) {
    isHovered = true
  }

  fun onMouseExit(inlay: Inlay<*>) {
    isHovered = false
  }

  override fun toString() = presentation.toString()
}
