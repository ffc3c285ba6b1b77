/*
 * Base for gutter line markers whose tooltip and clicks are served remotely. getTooltipText asks
 * the optional calculator to refresh and then returns the cached text, which updateData writes. A
 * click inside the marker's area fires the model's click signal with the highlighter id and the
 * mouse button.
 */
package com.jetbrains.rdclient.daemon.highlighters.lineMarkers.renderers

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.markup.ActiveGutterRenderer
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.jetbrains.rd.ide.model.LineMarkerActionEvent
import com.jetbrains.rd.ide.model.LineMarkerActionModel
import com.jetbrains.rd.ide.model.StringTooltipModel
import com.jetbrains.rd.ide.model.TooltipModel
import com.jetbrains.rdclient.daemon.highlighters.lineMarkers.toModel
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipCalculator
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import java.awt.event.MouseEvent

internal abstract class FrontendLineMarkerRenderer(private val highlighterId: Long,
                                                   private val _position: LineMarkerRendererEx.Position = LineMarkerRendererEx.Position.RIGHT,
                                                   private val actionModel: LineMarkerActionModel?,
                                                   private val tooltipProvider: FrontendTooltipProvider?) : LineMarkerRendererEx, ActiveGutterRenderer {
  private var tooltip: String? = null
  /**
   * Stays null without a tooltip provider, in which case getTooltipText always returns null.
   */
  private val tooltipCalculator: FrontendTooltipCalculator? = tooltipProvider?.let {
    object : FrontendTooltipCalculator(highlighterId, tooltipProvider) {
      override fun updateData(tooltipModel: TooltipModel?) = when(tooltipModel) {
        // A null model clears the text; any other non-string tooltip model leaves the previous
        // text in place.
        null, is StringTooltipModel -> this@FrontendLineMarkerRenderer.tooltip = tooltipModel?.text
        else -> Unit
      }
    }
    }

  override fun getTooltipText(): String? {
    // Returns whatever tooltip holds once this call returns.
    tooltipCalculator?.calculateTooltip()
    return tooltip
  }

  override fun getPosition(): LineMarkerRendererEx.Position = _position

  override fun canDoAction(e: MouseEvent): Boolean {
    if (actionModel == null) return false
    val gutter = e.component
    if (gutter is EditorGutterComponentEx) {
      // `position` goes through getPosition(). For example, with lineMarkerAreaOffset 20 and
      // iconAreaOffset 40, a LEFT marker accepts x=30 but rejects x=20 and x=40.
      return when (position) {
        LineMarkerRendererEx.Position.LEFT -> e.x > gutter.lineMarkerAreaOffset && e.x < gutter.iconAreaOffset
        else -> e.x >= gutter.lineMarkerFreePaintersAreaOffset
      }
    }
    return false
  }

  override fun doAction(editor: Editor, e: MouseEvent) {
    // Consumed before firing so the gutter does no further handling of this click.
    e.consume()
    actionModel?.click?.fire(LineMarkerActionEvent(highlighterId, e.button.toModel()))
  }
}
