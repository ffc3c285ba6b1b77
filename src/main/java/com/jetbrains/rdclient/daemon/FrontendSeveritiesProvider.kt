/*
 * Turns the given severity models into highlight info types, keeping the list's order. Each model
 * becomes a severity named by its id and ranked by its value, paired with a text attributes key
 * created from the same id.
 */
package com.jetbrains.rdclient.daemon

import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.daemon.impl.SeveritiesProvider
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.ide.model.highlighterRegistration.HighlightSeverityModel

// [HIGHLIGHTER] propagate custom severity levels from the model
class FrontendSeveritiesProvider(
  private val severities: List<HighlightSeverityModel>
) : SeveritiesProvider() {
  override fun getSeveritiesHighlightInfoTypes(): List<HighlightInfoType> {
    return severities.map { model ->
      HighlightInfoType.HighlightInfoTypeImpl(
        HighlightSeverity(model.id, model.value),
        TextAttributesKey.createTextAttributesKey(model.id))
    }
  }
}
