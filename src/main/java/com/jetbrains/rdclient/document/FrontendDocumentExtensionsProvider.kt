/*
 * Extension point for contributing DocumentExtension values to the rd model created for a
 * document.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.DocumentExtension

interface FrontendDocumentExtensionsProvider {
  fun getExtensions(document: Document): List<DocumentExtension>

  companion object {
    // bindDocument concatenates the lists from all registered providers in extension order.
    val EP_NAME = ExtensionPointName<FrontendDocumentExtensionsProvider>("com.intellij.rdclient.documentExtensionsProvider")
  }
}
