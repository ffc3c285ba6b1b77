// Stand-in for the host platform's formatting services (extension point
// "com.intellij.formattingService"): formatting that runs elsewhere, asynchronously.
package com.intellij.formatting.service

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface FormattingService

abstract class AsyncFormattingService : FormattingService {
  /** Formats the range of the element, or only its whitespace. */
  abstract fun asyncFormatElement(service: FormattingService, element: PsiElement, range: TextRange, canChangeWhitespaceOnly: Boolean)
}
