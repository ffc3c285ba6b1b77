// Stand-in for the protocol UI's rendering of a completion item from its model.
package com.jetbrains.rd.ui.completion

import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.jetbrains.rd.ide.model.CompletionPresentationModel

fun renderCompletionItemByModel(model: CompletionPresentationModel, presentation: LookupElementPresentation) {
  presentation.itemText = model.text
  presentation.typeText = model.typeText
}
