// Stand-in for the protocol UI's lookup items of backend completion items and their rendering.
package com.jetbrains.rd.ui.completion

import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionPresentationModel

/** A lookup item shown from the backend's completion item. */
abstract class RdLookupItemBase(val completionItem: CompletionItem) : com.intellij.codeInsight.lookup.LookupElement() {
  val displayName: String? get() = completionItem.presentation?.text

  open fun renderElement(presentation: LookupElementPresentation) {
    completionItem.presentation?.let { renderCompletionItemByModel(it, presentation) }
  }

  open fun getPriority(): Long = completionItem.priority
}

fun renderCompletionItemByModel(model: CompletionPresentationModel, presentation: LookupElementPresentation) {
  presentation.itemText = model.text
  presentation.typeText = model.typeText
}
