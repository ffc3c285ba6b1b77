/*
 * Listens to bulk markup changes in one editor so FrontendDocRenderManager learns of doc render
 * highlighters after they are added and before they are removed.
 */
package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.rd.ide.editor.markup.getExtendedBackendProperties
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener

// Forwards only highlighters owned by the doc render handler to the render manager.
@Suppress("UnstableApiUsage")
internal class FrontendDocRenderHighlighterModelAdapter(private val editor: Editor) : FrontendMarkupAdapterListener {
  override fun afterBulkAdd(highlighters: List<RangeHighlighterEx>) {
    // A highlighter with no extended backend properties fails the null-safe check and is skipped,
    // and the filtered list is passed on even when it is empty.
    FrontendDocRenderManager.addItems(editor, highlighters.filter {
      it.getExtendedBackendProperties()?.handler is FrontendDocRenderHighlighterModelHandler
    })
  }

  /**
   * This hook runs before removal, so the manager gets the highlighters while the markup model
   * still holds them.
   */
  override fun beforeBulkRemove(highlighters: List<RangeHighlighterEx>) {
    FrontendDocRenderManager.removeItems(editor, highlighters.filter {
      it.getExtendedBackendProperties()?.handler is FrontendDocRenderHighlighterModelHandler
    })
  }
}
