/*
 * Attaches a new markup extension to every document it is asked about, whatever the document
 * holds.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.DocumentExtension
import com.jetbrains.rd.ide.model.MarkupDocumentExtension

class FrontendMarkupDocumentExtensionProvider : FrontendDocumentExtensionsProvider {
  override fun getExtensions(document: Document): List<DocumentExtension> {
    return listOf(MarkupDocumentExtension())
  }
}
