/*
 * Registers an async formatting service whose asyncFormatElement accepts a request and returns
 * without touching the element or the range.
 */
package com.jetbrains.thinclient.psi.codeStyle

import com.intellij.formatting.service.AsyncFormattingService
import com.intellij.formatting.service.FormattingService
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class ThinClientAsyncFormattingService : AsyncFormattingService() {
    override fun asyncFormatElement(
        service: FormattingService,
        element: PsiElement,
        range: TextRange,
        canChangeWhitespaceOnly: Boolean
    ) {
    }
}
