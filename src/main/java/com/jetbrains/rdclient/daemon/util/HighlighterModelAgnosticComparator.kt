/*
 * Checks whether a RangeHighlighter matches a HighlighterModel. They match only if the start and
 * end offsets, the backend attribute id and the layer are equal and the highlighter is valid.
 */
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.HighlighterModel

object HighlighterModelAgnosticComparator {
  fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    if (highlighter.startOffset != model.start || highlighter.endOffset != model.end) return false
    if (!highlighter.isValid) return false
    if (model.properties.attributeId != highlighter.backendAttributeId) return false
    if (model.layer != highlighter.layer) return false

    return true
  }
}
