/*
 * Registers one extra severity with the platform through a severities provider: a single highlight
 * info type pairs that severity with its own text attributes key, which falls back to the weak
 * warning colours when the scheme gives it none.
 */
package com.jetbrains.rdclient.daemon

import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.daemon.impl.SeveritiesProvider
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.TextAttributesKey

/**
 * Adds the backend's suggestion severity, between information and weak warning, with its colours.
 */
class SuggestionSeveritiesProvider : SeveritiesProvider() {
  override fun getSeveritiesHighlightInfoTypes(): List<HighlightInfoType> {
    return listOf(HighlightInfoType.HighlightInfoTypeImpl(SUGGESTION_SEVERITY, SUGGESTION))
  }

  companion object {
    /**
     * Integer midpoint of the two values, rounded down, so it sorts strictly between them whenever
     * they differ by at least two.
     */
    @JvmField
    val SUGGESTION_SEVERITY = HighlightSeverity("SUGGESTION", (HighlightSeverity.INFORMATION.myVal + HighlightSeverity.WEAK_WARNING.myVal) / 2)

    @JvmField
    val SUGGESTION: TextAttributesKey = TextAttributesKey.createTextAttributesKey("SUGGESTION", CodeInsightColors.WEAK_WARNING_ATTRIBUTES)
  }
}
