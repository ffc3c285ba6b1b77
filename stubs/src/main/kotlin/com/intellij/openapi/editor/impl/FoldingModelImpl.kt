// Stand-in for the host platform's folding model of an editor: fold regions are range markers of
// the document with a placeholder, expanded or collapsed; listeners hear each change of state and the
// end of each batch of changes.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.CustomFoldRegionRenderer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingGroup
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.FoldingListener
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.util.Disposer
import java.awt.Point
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps fold regions as range markers of the editor's document and reports each expand or
 * collapse, then the end of the outermost batch, to its listeners; batches nest by depth, so only
 * the last exit fires onFoldProcessingEnd, and a state change made outside any batch opens its
 * own.
 */
class FoldingModelImpl(private val editor: Editor) : FoldingModelEx {
  private val regions = CopyOnWriteArrayList<FoldRegion>()
  private val listeners = CopyOnWriteArrayList<FoldingListener>()
  private var batchDepth = 0

  /** True while the first foldings of the editor are being set up. */
  private var isFoldingInitializationInProgress: Boolean = false

  override val allFoldRegions: Array<FoldRegion> get() = regions.filter { it.isValid }.sortedBy { it.startOffset }.toTypedArray()

  override fun addFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String): FoldRegion? =
    createFoldRegion(startOffset, endOffset, placeholderText, null, false)

  override fun createFoldRegion(startOffset: Int, endOffset: Int, placeholder: String, group: FoldingGroup?, neverExpands: Boolean): FoldRegion? {
    // Unlike the platform, which refuses to add a region outside a batch folding operation, this
    // stub adds it at any time and rejects only empty ranges or exact duplicates.
    if (startOffset >= endOffset || regions.any { it.isValid && it.startOffset == startOffset && it.endOffset == endOffset }) return null
    val region = Region(editor.document.createRangeMarker(startOffset, endOffset), placeholder, group, neverExpands)
    regions.add(region)
    return region
  }

  override fun addCustomLinesFolding(startLine: Int, endLine: Int, renderer: CustomFoldRegionRenderer): CustomFoldRegion? {
    val document = editor.document
    val start = document.getLineStartOffset(startLine)
    val end = document.getLineEndOffset(endLine)
    if (regions.any { it.isValid && it.startOffset == start && it.endOffset == end }) return null
    val region = CustomRegion(Region(document.createRangeMarker(start, end), "", null, true), renderer)
    regions.add(region)
    return region
  }

  override fun removeFoldRegion(region: FoldRegion) {
    regions.remove(region)
    region.dispose()
  }

  override fun getFoldRegion(startOffset: Int, endOffset: Int): FoldRegion? =
    allFoldRegions.firstOrNull { it.startOffset == startOffset && it.endOffset == endOffset }

  override fun isOffsetCollapsed(offset: Int): Boolean = allFoldRegions.any { !it.isExpanded && offset > it.startOffset && offset < it.endOffset }

  override fun getGroupedRegions(group: FoldingGroup): List<FoldRegion> = allFoldRegions.filter { it.group == group }

  /** Headless, no placeholder is painted anywhere. */
  override fun getFoldingPlaceholderAt(point: Point): FoldRegion? = null

  override fun getRegionsOverlappingWith(startOffset: Int, endOffset: Int): MutableList<FoldRegion> =
    allFoldRegions.filter { it.startOffset < endOffset && it.endOffset > startOffset }.toMutableList()

  override fun runBatchFoldingOperation(operation: Runnable) {
    batchDepth++
    try {
      operation.run()
    }
    finally {
      if (--batchDepth == 0) listeners.forEach { it.onFoldProcessingEnd() }
    }
  }

  override fun runBatchFoldingOperationDoNotCollapseCaret(operation: Runnable) = runBatchFoldingOperation(operation)

  override fun addListener(listener: FoldingListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  fun onFoldInitializationStatusChanged(inProgress: Boolean) {
    isFoldingInitializationInProgress = inProgress
  }

  /** A region drawn by its renderer: always collapsed, with the gutter icon the renderer gives. */
  private class CustomRegion(private val region: FoldRegion, override val renderer: CustomFoldRegionRenderer) : CustomFoldRegion, FoldRegion by region {
    override var gutterIconRenderer: GutterIconRenderer? = renderer.calcGutterIconRenderer(this)
      private set
    override var isExpanded: Boolean
      get() = false
      set(_) {}

    override fun update() {
      gutterIconRenderer = renderer.calcGutterIconRenderer(this)
    }

    override fun toString() = "CustomFoldRegion($startOffset,$endOffset)"
  }

  private inner class Region(
    private val marker: RangeMarker,
    override val placeholderText: String,
    override val group: FoldingGroup?,
    private val neverExpands: Boolean,
  ) : FoldRegion, RangeMarker by marker {
    override var isExpanded: Boolean = true
      set(value) {
        if (field == value || (value && neverExpands)) return
        field = value
        runBatchFoldingOperation { listeners.forEach { it.onFoldRegionStateChange(this) } }
      }
    override val editor: Editor get() = this@FoldingModelImpl.editor

    override fun shouldNeverExpand(): Boolean = neverExpands

    override fun toString() = "FoldRegion($startOffset,$endOffset, '$placeholderText', expanded=$isExpanded)"
  }
}
