/*
 * Keeps a calculated tooltip as plain text. Reading tooltip first calls calculateTooltip, so a
 * read may start a request and return whatever text was stored last until updateData stores the
 * answer.
 */
package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.jetbrains.rd.ide.model.RichTooltipModel
import com.jetbrains.rd.ide.model.StringTooltipModel
import com.jetbrains.rd.ide.model.TooltipModel
import com.jetbrains.rd.ui.util.toText

internal class FrontendStringTooltipCalculator(modelId: Long, provider: FrontendTooltipProvider)
  : FrontendTooltipCalculator(modelId, provider) {

  var tooltip: String? = null
    get() {
      calculateTooltip()
      return field
    }
    private set

  /**
   * Rich text is flattened with toText. Any other model, including null, leaves the stored text
   * unchanged.
   */
  override fun updateData(tooltipModel: TooltipModel?) {
    when (tooltipModel) {
      is StringTooltipModel -> tooltip = tooltipModel.text
      is RichTooltipModel -> tooltip = tooltipModel.richText.toText()
      else -> {}
    }
  }
}
