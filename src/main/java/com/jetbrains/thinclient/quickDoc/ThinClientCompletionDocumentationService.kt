/*
 * Lets the client get a documentation target for a completion lookup element in a given editor and
 * file, or null when there is none.
 */
package com.jetbrains.thinclient.quickDoc

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.psi.PsiFile
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface ThinClientCompletionDocumentationService {
  fun documentationTarget(editor: Editor, file: PsiFile, lookupElement: LookupElement): DocumentationTarget?
}
