/*
 * The rd document id and its synchronizer, stored per session for one bound document.
 */
package com.jetbrains.rdclient.document

import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentId

internal data class DocumentModel(val documentId: RdDocumentId, val documentSynchronizer: DocumentSynchronizer)
