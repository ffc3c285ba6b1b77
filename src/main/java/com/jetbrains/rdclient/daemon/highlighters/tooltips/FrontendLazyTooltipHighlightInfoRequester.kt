/*
 * Gets tooltips of highlighters near the mouse ready before the tooltip is shown. On each mouse
 * move, getTargetOffset turns the pointer position into a document offset, or -1 when the pointer
 * is not over plain text. startTooltipPrecalculation then walks the document's markup model twice:
 * first at the exact offset, then over a band of lines around it. Each async tooltip info it meets
 * is asked to calculate its tooltip. Infos backed by a synchronous provider are skipped, since
 * that provider's request blocks until the answer arrives.
 */
package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdclient.document.textControlId

import kotlin.math.max

class FrontendLazyTooltipHighlightInfoRequester : EditorMouseMotionListener {
  /*
   * Start async tooltip calculation of some highlighters in order to reduce time required for showing tooltip.
   * Highlighters around the cursor are requested for tooltip.
   */
  override fun mouseMoved(e: EditorMouseEvent) {
    // When editor tooltips are turned off in the registry, nothing is precalculated.
    if (Registry.`is`("ide.disable.editor.tooltips")) return
    val offset = getTargetOffset(e)
    if (offset == -1) {
      return
    }

    // Only editors that have a textControlId are handled; for any other editor the method returns
    // before the markup model is looked up.
    if (e.editor.textControlId == null) return

    val document = e.editor.document
    // Passing false means no markup model is created when the document has none, so mmm can be
    // null and both precalculation calls are then skipped.
    val mmm = DocumentMarkupModel.forDocument(document, e.editor.project, false) as? MarkupModelEx
    // The empty range at the pointer goes first, so the highlighter directly under the mouse is
    // requested before the wider band.
    mmm?.let { startTooltipPrecalculation(it, TextRange(offset, offset)) }

    // get first highlighters around the cursor
    // and update them if needed (if they don't contain ready tooltips)

    val editor = e.editor
    val rangeToHighlight = selectRangeForTooltipPrecalculation(editor, offset)

    mmm?.let { startTooltipPrecalculation(it, rangeToHighlight) }
  }

  private fun startTooltipPrecalculation(markupModel: MarkupModelEx, range: TextRange) {

    val startOffset = range.startOffset
    val endOffset = range.endOffset
    // checkCanceled lets a cancelled progress stop the walk partway, and returning true moves on
    // to the next highlighter.
    markupModel.processRangeHighlightersOverlappingWith(startOffset, endOffset) { marker ->
        ProgressManager.checkCanceled()
        val info = marker.errorStripeTooltip
        if (info is FrontendAsyncTooltipHighlightInfo && info.tooltipProvider !is FrontendSynchronousTooltipProvider) {
          info.calculateTooltip()
        }
        true
      }
    }

  private fun selectRangeForTooltipPrecalculation(editor: Editor, offset: Int): TextRange {
    val logicalPosition = editor.offsetToLogicalPosition(offset)
    val firstLineToPrecalculate = max(logicalPosition.line - 1, 0)
    val lastLineToPrecalculate = logicalPosition.line + 2
    val startTarget = LogicalPosition(firstLineToPrecalculate, 0)
    val lastTarget = LogicalPosition(lastLineToPrecalculate, 0)
    val startOffset = editor.logicalPositionToOffset(startTarget)
    val endOffset = editor.logicalPositionToOffset(lastTarget)

    return TextRange(startOffset, endOffset)
  }

  
  /**
   * Returns -1 unless all of these hold: the editor is an EditorEx with a project, the pointer is
   * in the editing area, no modifier keys are held and the point is over text. It also returns -1
   * when the pointer is on a folding placeholder.
   */
  private fun getTargetOffset(event: EditorMouseEvent): Int {
    val editor = event.editor
    val eventArea = event.area
    val mouseEvent = event.mouseEvent
    val eventPoint = mouseEvent.point
    
    if (editor is EditorEx && 
        editor.project != null &&
        eventArea == EditorMouseEventArea.EDITING_AREA && 
        mouseEvent.modifiers == 0 && 
        EditorUtil.isPointOverText(editor, eventPoint)
      ) {
      val placeholderAtPointer = editor.foldingModel.getFoldingPlaceholderAt(eventPoint)
      if (placeholderAtPointer == null) {
          val targetLogicalPosition = editor.xyToLogicalPosition(eventPoint)
          return editor.logicalPositionToOffset(targetLogicalPosition)
      }
    }
    
    return -1
  }

}
