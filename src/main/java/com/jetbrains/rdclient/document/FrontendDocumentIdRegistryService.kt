/*
 * Keeps an application-wide, thread-safe map from frontend document ids to the registered document
 * and an optional dispose callback, so that a later caller can claim each entry once by removing
 * it.
 */
package com.jetbrains.rdclient.document

import com.intellij.ide.rpc.FrontendDocumentId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class FrontendDocumentIdRegistryService {
    private val frontendDocumentIds = ConcurrentHashMap<FrontendDocumentId, DocumentEntry>();

    fun registerFrontendDocumentId(
        frontendDocumentId: FrontendDocumentId,
        frontendDocument: Document,
        onBindingDispose: (() -> Unit)?
    ) {
        // Registering the same id again replaces the earlier entry, and this code never invokes
        // the replaced entry's callback.
        frontendDocumentIds[frontendDocumentId] = DocumentEntry(frontendDocument, onBindingDispose);
    }

    fun getAndUnregisterDocument(frontendDocumentId: FrontendDocumentId): DocumentEntry? {
        return frontendDocumentIds.remove(frontendDocumentId)
    }

    companion object {
        val instance: FrontendDocumentIdRegistryService
            get() = service<FrontendDocumentIdRegistryService>()
    }
}
