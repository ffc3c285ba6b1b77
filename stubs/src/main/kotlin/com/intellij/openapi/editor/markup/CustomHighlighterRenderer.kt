// Stand-in for the host platform's renderer that paints a highlighter in the editor's text area itself.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Editor
import java.awt.Graphics

fun interface CustomHighlighterRenderer {
  fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics)
}
