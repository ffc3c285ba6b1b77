// Stand-in for the protocol model's language substitution of a document: the language the backend
// gives the document's file.
package com.jetbrains.rd.ide.model

data class LanguageSubstitutionDocumentExtension(val languageId: String) : DocumentExtension()
