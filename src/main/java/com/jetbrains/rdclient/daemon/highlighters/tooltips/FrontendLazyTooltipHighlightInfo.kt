/*
 * Base for highlight infos whose tooltip and description are filled in later by a subclass's
 * calculateTooltip through the protected setters. getToolTip runs the calculation on every call
 * before returning the cached tooltip. getDescription returns a cached description directly and
 * otherwise runs the calculation inside a read action. Equality compares offsets plus severity,
 * type, gutter renderer and forced attributes, not the tooltip or description text.
 */
package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.lang.annotation.ProblemGroup
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Comparing
import com.intellij.openapi.util.TextRange
import java.util.Collections

@Suppress("UnstableApiUsage")
abstract class FrontendLazyTooltipHighlightInfo(forcedTextAttributes: TextAttributes?,
                                                infoType: HighlightInfoType,
                                                range: TextRange,
                                                isAfterEOL: Boolean,
                                                problemGroup: ProblemGroup?)
  : HighlightInfo(forcedTextAttributes, infoType.attributesKey, infoType, range.startOffset, range.endOffset, "",
                  /*tooltip*/null, infoType.getSeverity(null), isAfterEOL, false, 0,
                  problemGroup, null, null, 0, Collections.emptyList()) {

  private var _tooltip: String? = null
  private var _description: String? = null

  /**
   * No caching guard exists here, so any guard against repeated work must live in the subclass.
   */
  override fun getToolTip(): String? {
    calculateTooltip()
    return _tooltip
  }

  protected fun setToolTip(value: String?) {
    _tooltip = value
  }

  protected fun setDescription(value: String?) {
    _description = value
  }

  override fun getDescription(): String? {
    if (_description != null)
      return _description
    // The calculation may read the document or PSI, so it runs under a read action.
    runReadAction {
      calculateTooltip()
    }
    return super.getDescription()
  }

  abstract fun calculateTooltip()

  override fun equals(other: Any?): Boolean {
    // Two infos are equal if they are the same object, or if they share start and end offsets and
    // match on the fields checked in _equals.
    return other === this || (other is HighlightInfo && other.startOffset == startOffset && other.endOffset == endOffset && _equals(other))
  }

  /**
   * Same rule as equals, but comparing actual offsets instead of the stored start and end.
   */
  fun equalsByActualOffset(info: HighlightInfo): Boolean {
    return info === this || (info.actualStartOffset == actualStartOffset && info.actualEndOffset == actualEndOffset && _equals(info))
  }

  private fun _equals(info: HighlightInfo): Boolean {
    return info.severity == severity &&
      Comparing.equal(info.type, type) &&
      Comparing.equal(info.gutterIconRenderer, gutterIconRenderer) &&
      Comparing.equal(info.forcedTextAttributes, forcedTextAttributes) &&
      Comparing.equal(info.forcedTextAttributesKey, forcedTextAttributesKey)
  }

  override fun hashCode(): Int {
    return super.hashCode()
  }
}
