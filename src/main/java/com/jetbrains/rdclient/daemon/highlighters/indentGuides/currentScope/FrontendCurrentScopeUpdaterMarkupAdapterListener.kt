/*
 * Refreshes current scope highlighting for one editor after markup highlighters are added in bulk.
 */
package com.jetbrains.rdclient.daemon.highlighters.indentGuides.currentScope

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.highlighters.indentGuides.FrontendIndentGuideHighlighterModelHandler

/**
 * Updates current scope highlighting when indent guide highlighters are added in bulk.
 */
class FrontendCurrentScopeUpdaterMarkupAdapterListener(private val editor: Editor) : FrontendMarkupAdapterListener {

  override fun afterBulkAdd(highlighters: List<RangeHighlighterEx>) {
    // Batches with no indent guide highlighter are skipped, since only those carry the indent
    // level that decides the scope.
    if (highlighters.none { FrontendIndentGuideHighlighterModelHandler.getIndentLevel(it) != null }) return

    FrontendCurrentScopeHighlightingManager.getInstance().updateCurrentScopeHighlighting(editor)
  }

}
