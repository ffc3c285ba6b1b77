// Stand-in for the host platform's listener of a markup model's highlighters.
package com.intellij.openapi.editor.impl.event

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import java.util.EventListener

interface MarkupModelListener : EventListener {
  fun afterAdded(highlighter: RangeHighlighterEx) {}
  fun attributesChanged(highlighter: RangeHighlighterEx, renderersChanged: Boolean, fontStyleOrColorChanged: Boolean) {}
  fun beforeRemoved(highlighter: RangeHighlighterEx) {}
}
