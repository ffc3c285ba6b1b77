/*
 * Extends the IDE markup listener with callbacks for bulk removal, bulk addition and in-place
 * update. Each method has an empty default, so an implementer overrides only the events it needs.
 */
package com.jetbrains.rdclient.daemon

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.event.MarkupModelListener

interface FrontendMarkupAdapterListener: MarkupModelListener {
    override fun afterAdded(highlighter: RangeHighlighterEx) {}
    override fun attributesChanged(highlighter: RangeHighlighterEx, renderersChanged: Boolean, fontStyleOrColorChanged: Boolean) {}
    fun beforeBulkRemove(highlighters: List<RangeHighlighterEx>) {}
    fun afterBulkAdd(highlighters: List<RangeHighlighterEx>) {}
    fun afterUpdated(highlighter: RangeHighlighterEx) {}
}
