// Stand-in for the host platform's gutter renderers of highlighters (the icon: GutterIconRenderer.java);
// line markers painted beside the lines.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Graphics
import java.awt.Rectangle
import java.awt.event.MouseEvent

/** What a gutter icon drags: copied to a line of a file, or removed. */
interface GutterDraggableObject {
  fun copy(line: Int, file: VirtualFile, actionId: Int): Boolean
  fun remove()
}

fun interface LineMarkerRenderer {
  fun paint(editor: Editor, g: Graphics, r: Rectangle)
}

/** A line marker that reacts to clicks in the gutter. */
interface ActiveGutterRenderer : LineMarkerRenderer {
  fun canDoAction(e: MouseEvent): Boolean
  fun doAction(editor: Editor, e: MouseEvent)
  fun getTooltipText(): String? = null
}

/** A line marker of the key's colour, [thickness] wide, [depth] lines deep. */
class DefaultLineMarkerRenderer(
  val textAttributesKey: com.intellij.openapi.editor.colors.TextAttributesKey,
  val thickness: Int,
  val depth: Int,
  private val position: LineMarkerRendererEx.Position,
) : LineMarkerRendererEx {
  override fun getPosition(): LineMarkerRendererEx.Position = position

  /** Headless: nothing is painted. */
  override fun paint(editor: Editor, g: Graphics, r: Rectangle) {}
}
