// Stand-in for the host platform's extended folding model: regions made with a group, listeners of
// regions expanded or collapsed, the regions of a range.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingGroup
import com.intellij.openapi.editor.FoldingModel
import java.awt.Point

interface FoldingModelEx : FoldingModel {
  /** Null when the range cannot be folded (empty, or the range of another region). */
  fun createFoldRegion(startOffset: Int, endOffset: Int, placeholder: String, group: FoldingGroup?, neverExpands: Boolean): FoldRegion?

  fun getGroupedRegions(group: FoldingGroup): List<FoldRegion>

  /** The collapsed region whose placeholder shows at the point. */
  fun getFoldingPlaceholderAt(point: Point): FoldRegion?

  fun getRegionsOverlappingWith(startOffset: Int, endOffset: Int): MutableList<FoldRegion>

  /** A batch that leaves the caret where it is even if a region collapses over it. */
  fun runBatchFoldingOperationDoNotCollapseCaret(operation: Runnable)

  fun addListener(listener: FoldingListener, parentDisposable: Disposable)
}

interface FoldingListener {
  fun onFoldRegionStateChange(region: FoldRegion) {}

  /** A batch of folding changes has ended. */
  fun onFoldProcessingEnd() {}
}
