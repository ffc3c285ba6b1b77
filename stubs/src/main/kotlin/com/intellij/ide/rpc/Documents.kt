// Stand-in for the host platform's RPC view of documents: ids that name a frontend document to the
// backend, the registry that the frontend keeps of them, the documents that must be bound to the
// backend, and the versions of documents that RPC patches name.
package com.intellij.ide.rpc

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.UUID

data class FrontendDocumentId(val id: String) {
  override fun toString() = id

  companion object {
    fun create(): FrontendDocumentId = FrontendDocumentId(UUID.randomUUID().toString())

    fun fromString(value: String): FrontendDocumentId = FrontendDocumentId(value)
  }
}

/** The frontend documents that the backend may name by their id (an application service). */
interface FrontendDocumentIdRegistry {
  fun registerFrontendDocumentId(frontendDocumentId: FrontendDocumentId, frontendDocument: Document, onBindingDispose: (() -> Unit)?)
  fun unregisterFrontendDocumentId(frontendDocumentId: FrontendDocumentId)

  companion object {
    fun getInstance(): FrontendDocumentIdRegistry = service()
  }
}

/** Set on a document without a backend file that must still be bound to the backend. */
val SHOULD_BIND_TO_BACKEND: Key<Boolean> = Key("rpc.shouldBindToBackend")

fun Document.shouldBindToBackend(): Boolean = getUserData(SHOULD_BIND_TO_BACKEND) == true

fun shouldBindToBackend(editor: Editor): Boolean = editor.document.shouldBindToBackend()

/** Binds an editor of a frontend document to the backend (an application service of the frontend). */
interface FrontendEditorBinder {
  fun bindEditor(editor: Editor)

  companion object {
    fun getInstance(): FrontendEditorBinder = service()
  }
}

data class DocumentPatchVersion(val value: Int, val hash: Int)

/** Extension point "com.intellij.documentPatchVersionAccessor": the version of a document as patches name it. */
interface DocumentPatchVersionAccessor {
  fun getDocumentVersion(document: Document, project: Project): DocumentPatchVersion?

  companion object {
    private val EP = ExtensionPointName<DocumentPatchVersionAccessor>("com.intellij.documentPatchVersionAccessor")

    /** The first version an accessor gives; null when none knows the document. */
    fun getDocumentVersion(document: Document, project: Project): DocumentPatchVersion? =
      EP.extensionList.firstNotNullOfOrNull { it.getDocumentVersion(document, project) }
  }
}
