/*
 * Mirrors one editor's doc-render highlighters as custom fold regions. After a bulk add, each
 * highlighter carrying DocRenderInfo gets a region from FrontendDocRenderManager, and that region
 * is stored back into the info. Before a bulk remove, the region is removed from the folding model
 * and detached from its rendered item. After an update, the info's gutter renderer is hidden and
 * handed to the item behind the existing region, which is then refreshed. Highlighters without
 * DocRenderInfo are skipped, so FrontendDocRenderFoldingModelHandler.initialize must attach it
 * before these callbacks run.
 */
package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.codeInsight.documentation.render.DocRenderer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.FoldingModelImpl
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener

internal class FrontendDocRenderFoldingModelAdapter(private val editor: Editor) : FrontendMarkupAdapterListener {

  companion object {
    private val logger = Logger.getInstance(FrontendDocRenderFoldingModelAdapter::class.java)
  }

  /**
   * Construction throws ClassCastException if the editor's folding model is not a
   * FoldingModelImpl.
   */
  private val foldingModel = editor.foldingModel as FoldingModelImpl

  override fun afterUpdated(highlighter: RangeHighlighterEx) {
    val info = highlighter.docRenderInfo ?: return
    // A highlighter with no region yet, for example after a failed insert, has nothing to update.
    val oldRegion = info.region ?: return
    info.gutterRenderer?.let { it.setVisible(false) }
    (oldRegion.renderer as DocRenderer).item.run {
      this as FrontendDocRenderItem
      this.renderer = info.gutterRenderer
    }
    oldRegion.update()
  }

  override fun afterBulkAdd(highlighters: List<RangeHighlighterEx>) {
    val rangeHighlighters = highlighters.filter { it.docRenderInfo != null }
    if (rangeHighlighters.isEmpty()) return
    // Fold regions may only change inside a batch folding operation, and one batch covers the
    // whole list.
    foldingModel.runBatchFoldingOperation {
      addFoldings(rangeHighlighters)
    }
  }

  override fun beforeBulkRemove(highlighters: List<RangeHighlighterEx>) {
    val rangeHighlighters = highlighters.filter { it.docRenderInfo != null }
    if (rangeHighlighters.isEmpty()) return
    foldingModel.runBatchFoldingOperation {
      removeFoldings(rangeHighlighters)
    }
  }

  private fun addFoldings(newHighlighters: Collection<RangeHighlighterEx>) {
    for (h in newHighlighters) {
      val info = h.docRenderInfo ?: continue
      val newRegion = FrontendDocRenderManager.addFolding(editor, info, h)
      if (newRegion == null) {
        logger.warn("Unable to insert (${h.startOffset}, ${h.endOffset}) in the folding tree")
        continue
      }
      info.region = newRegion
    }
  }

  private fun removeFoldings(oldHighlighters: List<RangeHighlighterEx>) {
    for (h in oldHighlighters) {
      val info = h.docRenderInfo ?: continue
      val oldRegion = info.region ?: continue
      foldingModel.removeFoldRegion(oldRegion)
      (FrontendDocRenderManager.getItem(editor, info.id) ?: continue).run {
        this as FrontendDocRenderItem
        foldRegion = null
      }
    }
  }

}
