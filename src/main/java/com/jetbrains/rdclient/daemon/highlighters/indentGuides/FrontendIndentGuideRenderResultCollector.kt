/*
 * Single-method callback that receives an editor, the visual start and end positions of a rendered
 * guide part, two offsets and the document.
 */
package com.jetbrains.rdclient.daemon.highlighters.indentGuides

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition

fun interface FrontendIndentGuideRenderResultCollector {
  fun collect(
    editor: Editor,
    currentPartStartVisualPosition: VisualPosition,
    currentPartEndVisualPosition: VisualPosition,
    off: Int,
    endOffset: Int,
    doc: Document,
  )
}
