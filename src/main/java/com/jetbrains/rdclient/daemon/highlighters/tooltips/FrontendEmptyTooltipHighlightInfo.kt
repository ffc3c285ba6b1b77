/*
 * Highlight info with no tooltip: both values are cleared at construction, and calculateTooltip
 * does nothing, so getToolTip always returns null.
 */
package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.lang.annotation.ProblemGroup
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange

@Suppress("UnstableApiUsage")
class FrontendEmptyTooltipHighlightInfo(
  forcedTextAttributes: TextAttributes?,
  infoType: HighlightInfoType,
  range: TextRange,
  isAfterEOL: Boolean,
  problemGroup: ProblemGroup?
) : FrontendLazyTooltipHighlightInfo(forcedTextAttributes, infoType, range, isAfterEOL, problemGroup) {

  init {
    setToolTip(null)
    setDescription(null)
  }

  /**
   * Nothing to fetch, so getDescription falls through to the base class's value.
   */
  override fun calculateTooltip() {}
}
