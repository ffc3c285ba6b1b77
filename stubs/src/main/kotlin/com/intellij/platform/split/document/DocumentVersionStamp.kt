// Stand-in for the host platform's split-mode document saving: the version stamp of a saved
// document, and the event the backend sends after it saves one.
package com.intellij.platform.split.document

import com.intellij.ide.vfs.VirtualFileId
import com.intellij.platform.rpc.topics.ApplicationRemoteTopic
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

@Serializable
data class DocumentVersionStamp(val value: Int, val hash: Int)

/** The backend saved the document of [fileId]: at [savedVersion] when it knows one, else at its modification stamp. */
@Serializable
data class DocumentSaveEvent(@Contextual val fileId: VirtualFileId, val savedVersion: DocumentVersionStamp?, val documentModificationStamp: Long)

val AFTER_DOCUMENT_SAVED: ApplicationRemoteTopic<DocumentSaveEvent> = ApplicationRemoteTopic("AfterDocumentSaved", serializer<DocumentSaveEvent>())
