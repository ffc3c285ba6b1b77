/*
 * Draws one gutter mark from a GutterMarkInfo. Icon, weight, alignment and navigate flag come from
 * the info, tooltip text comes from a string tooltip calculator keyed by the mark id, and hover
 * events are fired on the hover model. A left click fires a request on the action model carrying
 * the mark id and a text range around the highlighter's start offset. That range is the soft-wrap
 * segment when the offset sits on a soft wrap; otherwise it is the unfolded line, trimmed at
 * nearby collapsed fold regions. Equality and hash code depend only on the info, so renderers with
 * equal info are interchangeable.
 */
package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.MergeableGutterIconRenderer
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.FoldingModelImpl
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.intellij.ui.ExperimentalUI
import com.jetbrains.rd.ide.model.GutterMarkActionModel
import com.jetbrains.rd.ide.model.GutterMarkDnDModel
import com.jetbrains.rd.ide.model.GutterMarkHoverModel
import com.jetbrains.rd.ide.model.HoverEventType
import com.jetbrains.rd.ide.model.RdGutterExecutionRequest
import com.jetbrains.rd.ide.model.RdGutterHoverRequest
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendStringTooltipCalculator
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import javax.swing.Icon

open class FrontendGutterIconRenderer(
  val highlighter: RangeHighlighter,
  val info: GutterMarkInfo,
  protected val gutterMarkActionModel: GutterMarkActionModel,
  private val gutterMarkHoverModel: GutterMarkHoverModel,
  tooltipProvider: FrontendTooltipProvider,
  val dndModel: GutterMarkDnDModel,
) : GutterIconRenderer(), MergeableGutterIconRenderer, DumbAware, IGutterIconRendererWithHover {

  override fun getIcon(): Icon = info.icon

  /**
   * Created once per renderer, and every tooltip request reads from this one calculator.
   */
  private val tooltipCalculator = FrontendStringTooltipCalculator(info.id, tooltipProvider)

  override fun getTooltipText(): String? = tooltipCalculator.tooltip

  override fun onHover(hoverEvent: HoverEventType) {
    // Each hover event is only forwarded with the mark id; no local state changes.
    val request = RdGutterHoverRequest(info.id, hoverEvent)
    gutterMarkHoverModel.hover.fire(request)
  }

  override fun getClickAction(): AnAction? {
    // Only the presence of a left-click presentation matters here; its contents are not used by
    // this handler.
    info.leftAction ?: return null

    return object : AnAction(icon), DumbAware {
      override fun actionPerformed(e: AnActionEvent) {
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        // The highlighter may have been removed since the action was built, and a stale
        // highlighter's offsets must not be sent.
        if (!highlighter.isValid) return

        val offset = highlighter.startOffset
        val surroundRange = calcSurroundRange(editor, offset)
        val request = RdGutterExecutionRequest(info.id, surroundRange.startOffset, surroundRange.endOffset)
        gutterMarkActionModel.leftClick.fire(request)
      }
    }
  }

  open override fun getPopupMenuActions(): ActionGroup? {
    return null
  }

  /**
   * Example: with no soft wrap and no collapsed folds near the offset, an offset in the middle of
   * a line yields that line's unfolded start and end offsets.
   */
  fun calcSurroundRange(editor: Editor, offset: Int): TextRange {
    val softWrap = editor.softWrapModel.getSoftWrap(offset)
    softWrap?.let {
      return TextRange(it.start, it.end)
    }

    // Fold-aware trimming needs the implementation class; any other folding model falls back to
    // the plain unfolded line bounds.
    val foldingModel = editor.foldingModel as? FoldingModelImpl

    val lineStart = calculateLeftOffset(offset, editor, foldingModel)
    val lineEnd = calculateRightOffset(offset, editor, foldingModel)

    return TextRange(lineStart, lineEnd)
  }

  private fun calculateRightOffset(offset: Int, editor: Editor, foldingModel: FoldingModelImpl?): Int {
    val lineEndOffset = EditorUtil.getNotFoldedLineEndOffset(editor, offset)
    foldingModel ?: return lineEndOffset

    foldingModel.getRegionsOverlappingWith(offset, lineEndOffset).forEach {
      // Returns the start of the first collapsed region, in the model's order, that starts after
      // offset and before the line end. E.g. offset 10, line end 40 and a collapsed region
      // starting at 25 give 25.
      if (offset + 1 <= it.startOffset && it.startOffset < lineEndOffset && !it.isExpanded) return it.startOffset
    }
    return lineEndOffset
  }

  private fun calculateLeftOffset(offset: Int, editor: Editor, foldingModel: FoldingModelImpl?): Int {
    val lineStartOffset = EditorUtil.getNotFoldedLineStartOffset(editor, offset)
    foldingModel ?: return lineStartOffset

    val foldRegions = foldingModel.getRegionsOverlappingWith(lineStartOffset, offset)
    // Sorts by end offset, descending, so the collapsed region ending closest before offset wins
    // below. E.g. regions ending at 15 and 22 with offset 30 give 22.
    foldRegions.sortWith { firstRegion: FoldRegion, secondRegion: FoldRegion ->
      return@sortWith secondRegion.endOffset - firstRegion.endOffset
    }
    foldRegions.forEach {
      if (lineStartOffset + 1 <= it.endOffset && it.endOffset < offset && !it.isExpanded) return it.endOffset
    }

    return lineStartOffset
  }

  override fun isNavigateAction(): Boolean {
    return info.isNavigatable
  }

  override fun getAlignment(): Alignment {
    // LINE_NUMBERS is shown as RIGHT, except when the new UI is on and breakpoints are drawn on
    // line numbers, where LINE_NUMBERS is kept.
    val shouldAlignLeft = info.alignment == Alignment.LINE_NUMBERS
      && (!ExperimentalUI.isNewUI() || !EditorUtil.isBreakPointsOnLineNumbers())
    return if (shouldAlignLeft) Alignment.RIGHT else info.alignment
  }

  override fun getWeight(): Int {
    return info.weight.frontendWeight
  }

  override fun compareTo(other: MergeableGutterIconRenderer): Int {
    if (other is FrontendGutterIconRenderer) {
      // Between two renderers of this kind, backend weight ordering decides first. A tie, or a
      // renderer of another kind, falls back to the interface's default comparison.
      val result = GutterMarkWeight.compareByBackend(this.info.weight, other.info.weight)
      if (result != 0) return result
    }
    return super<MergeableGutterIconRenderer>.compareTo(other)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FrontendGutterIconRenderer) return false
    return info == other.info
  }

  override fun hashCode(): Int {
    return info.hashCode()
  }
}
