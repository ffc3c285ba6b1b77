/*
 * Records a backend language substitution when a document is bound on the frontend. The
 * substitution extension on the document model supplies a language ID, which is resolved locally.
 * The result is stored in the application-wide holder, keyed by the document's virtual file, where
 * the language substitutor later reads it.
 */
package com.intellij.platform.frontend.split.lang

import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.ide.model.LanguageSubstitutionDocumentExtension
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.document.FrontendDocumentHostListener
import com.jetbrains.thinclient.fs.ThinClientLanguage

internal class FrontendLanguageSubstitutionDocumentHostListener : FrontendDocumentHostListener {
  override fun documentBound(
    lifetime: Lifetime,
    session: ClientAppSession,
    documentId: RdDocumentId,
    documentModel: RdDocumentModel,
    document: Document,
  ) {
    // Documents without a substitution extension are left alone, and only the first such extension
    // counts.
    val substitutionData = documentModel.extensions.filterIsInstance<LanguageSubstitutionDocumentExtension>().firstOrNull() ?: return
    // An ID with no registered frontend language becomes ThinClientLanguage, which marks the
    // language as unknown.
    val substitutedLanguage = Language.findLanguageByID(substitutionData.languageId) ?: ThinClientLanguage
    // A document with no backing virtual file cannot be keyed, so nothing is recorded.
    val file = FileDocumentManager.getInstance().getFile(document) ?: return
    ApplicationManager.getApplication().service<FrontendLanguageSubstitutionHolder>().setLanguageSubstitution(file, substitutedLanguage)
  }
}
