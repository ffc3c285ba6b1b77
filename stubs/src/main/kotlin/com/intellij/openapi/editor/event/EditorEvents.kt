// Stand-in for the host platform's editor events: caret moves, visible area changes, editors
// created and released by the editor factory.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import java.awt.Rectangle
import java.util.EventListener

class CaretEvent(val caret: Caret, val oldPosition: LogicalPosition, val newPosition: LogicalPosition) {
  val editor: Editor get() = caret.editor
}

interface CaretListener : EventListener {
  fun caretPositionChanged(event: CaretEvent) {}
  fun caretAdded(event: CaretEvent) {}
  fun caretRemoved(event: CaretEvent) {}
}

class SelectionEvent(val editor: Editor, val oldStart: Int, val oldEnd: Int, val newStart: Int, val newEnd: Int)

interface SelectionListener : EventListener {
  fun selectionChanged(e: SelectionEvent) {}
}

class VisibleAreaEvent(val editor: Editor, val oldRectangle: Rectangle?, val newRectangle: Rectangle)

fun interface VisibleAreaListener : EventListener {
  fun visibleAreaChanged(e: VisibleAreaEvent)
}

class EditorFactoryEvent(val factory: EditorFactory, val editor: Editor)

interface EditorFactoryListener : EventListener {
  fun editorCreated(event: EditorFactoryEvent) {}
  fun editorReleased(event: EditorFactoryEvent) {}
}

/**
 * This enum has no ANNOTATIONS_AREA, which the platform's EditorMouseEventArea has.
 */
enum class EditorMouseEventArea { EDITING_AREA, LINE_NUMBERS_AREA, LINE_MARKERS_AREA, FOLDING_OUTLINE_AREA }

class EditorMouseEvent @JvmOverloads constructor(val editor: Editor, val mouseEvent: java.awt.event.MouseEvent, val area: EditorMouseEventArea,
                                                 /** The inlay under the mouse, if there is one. */
                                                 val inlay: com.intellij.openapi.editor.Inlay<*>? = null)

/**
 * This listener hears only clicks; the platform's also has mousePressed, mouseReleased,
 * mouseEntered and mouseExited.
 */
interface EditorMouseListener : EventListener {
  fun mouseClicked(event: EditorMouseEvent) {}
}

/**
 * This stub has no mouseDragged, unlike the platform's motion listener.
 */
interface EditorMouseMotionListener : EventListener {
  fun mouseMoved(e: EditorMouseEvent) {}
}
