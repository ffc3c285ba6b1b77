package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.InlayPresentationFactory
import com.intellij.ui.LightweightHint
import com.jetbrains.rd.ide.model.NotCalculatedTooltipModel
import com.jetbrains.rd.ide.model.RichTooltipModel
import com.jetbrains.rd.ide.model.StringTooltipModel
import com.jetbrains.rd.ui.util.RichTextHtmlUtils
import java.awt.Point
import java.awt.event.MouseEvent

/**
 * Hover listener for one inlay that asks the tooltip provider for text and shows it as a
 * lightweight hint.
 */
class FrontendInlayModelAdapterCreateRendererClosure(private val adapter: FrontendInlayModelAdapter, private val inlayInfo: InlayInfo) : InlayPresentationFactory.HoverListener {
  var tooltip: LightweightHint? = null

  // Once a tooltip request is rejected, no further requests are made
  var tooltipRejected: Boolean = false

  override fun onHover(event: MouseEvent, translated: Point) {
    // Skip requests while the editor is hidden or a tooltip for this inlay is already visible.
    if (tooltipRejected) return
    if (!adapter.editor.contentComponent.isShowing) return
    if (tooltip?.isVisible == true) return

    adapter.tooltipProvider?.requestTooltip(inlayInfo.id) {
      when (it) {
        is NotCalculatedTooltipModel -> {
          // NotCalculatedTooltipModel leaves tooltipRejected unset, so the next hover asks again.
          FrontendInlayModelAdapter.LOG.debug("Received NotCalculatedTooltipModel. Retry.")
          return@requestTooltip
        }
        is RichTooltipModel -> updateTooltip(event, RichTextHtmlUtils.escapeAndHighlight(it.richText))
        is StringTooltipModel -> updateTooltip(event, it.text)
        else -> {
          FrontendInlayModelAdapter.LOG.trace("Received an unsupported tooltip model: $it. Tooltip request rejected.")
          // Unknown model types set tooltipRejected, so this inlay never requests a tooltip again.
          tooltipRejected = true
          return@requestTooltip
        }
      }
    }
  }

  override fun onHoverFinished() {
    // Dropping the reference lets the next hover create a fresh tooltip.
    tooltip?.hide()
    tooltip = null
  }

  private fun updateTooltip(event: MouseEvent, text: String?) {
    // A null text rejects further requests; a blank text only skips showing this time.
    if (text == null) {
      FrontendInlayModelAdapter.LOG.trace("Received tooltip value is null. Tooltip request rejected.")
      tooltipRejected = true
      return
    }
    if (text.isNotBlank()) {
      tooltip = adapter.createRendererShowTooltip(inlayInfo, event, text)
    }
  }
}
