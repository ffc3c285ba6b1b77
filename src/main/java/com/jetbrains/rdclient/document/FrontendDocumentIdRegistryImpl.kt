/*
 * Bridges the FrontendDocumentIdRegistry interface to FrontendDocumentIdRegistryService. Entries
 * are later claimed by FrontendDocumentHost when a matching model arrives.
 */
package com.jetbrains.rdclient.document

import com.intellij.ide.rpc.FrontendDocumentId
import com.intellij.ide.rpc.FrontendDocumentIdRegistry
import com.intellij.openapi.editor.Document

internal class FrontendDocumentIdRegistryImpl : FrontendDocumentIdRegistry {
  override fun registerFrontendDocumentId(
    frontendDocumentId: FrontendDocumentId,
    frontendDocument: Document,
    onBindingDispose: (() -> Unit)?,
  ) {
    FrontendDocumentIdRegistryService.instance.registerFrontendDocumentId(frontendDocumentId, frontendDocument, onBindingDispose)
  }

  override fun unregisterFrontendDocumentId(frontendDocumentId: FrontendDocumentId) {
    // Removes the entry and runs its dispose callback; unknown ids return silently without any
    // callback.
    val documentEntry = FrontendDocumentIdRegistryService.instance.getAndUnregisterDocument(frontendDocumentId) ?: return
    documentEntry.onBindingDispose?.invoke()
  }
}
