/*
 * Delegates lookup-element documentation to the project's
 * ThinClientCompletionDocumentationService. It passes that service's nullable result straight
 * through, so the caller can fall back to an offset-based target.
 */
package com.jetbrains.thinclient.quickDoc

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.psi.PsiFile
import com.intellij.openapi.components.service

internal fun findDocumentationTargetForLookupElement( 
  editor: Editor,
  file: PsiFile,
  lookupElement: LookupElement,
  project: Project
): DocumentationTarget? =
  project.service<ThinClientCompletionDocumentationService>().documentationTarget(editor, file, lookupElement)
