// Stand-in for the protocol models of documents: their ids, the shared document models that both
// sides view, their versions and the changes that patches carry. Both sides hold the same objects.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.PolymorphicMarshaller
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap

abstract class RdDocumentId : RdPatchItemId, Serializable {
  companion object : PolymorphicMarshaller<RdDocumentId>()
}

/** The document of a file, by the file's id. */
data class RdDocumentIdWithFileId(val fileId: RdFileId) : RdDocumentId()

/** The document of a file, by its file system's protocol and its path there. */
data class RdFileDocumentId(val protocol: String, val filePath: String) : RdDocumentId()

enum class CreationSide { Frontend, Backend }

abstract class DocumentExtension

class MarkupDocumentExtension : DocumentExtension()

data class UndoParametersDocumentExtension(val isUndoDisabled: Boolean) : DocumentExtension()

data class FrontendDocumentIdDocumentExtension(val frontendDocumentId: String) : DocumentExtension()

/** A document that both sides show; its text controls are the editors open on it. */
abstract class RdDocumentModel(
  val extensions: List<DocumentExtension>,
  val creationSide: CreationSide,
  val isWriteThreadOnly: Boolean,
  val uniqueId: String,
) {
  val textControls = ViewableMap<TextControlId, TextControlModel>()

  /** The document's markup models by project; a markup model is bound while it is here. */
  val markups = ViewableMap<RdMarkupKey, RdMarkupModelBase>().apply {
    view(com.jetbrains.rd.util.lifetime.Lifetime.Eternal) { lifetime, _, markup -> (markup as? RdMarkupModel)?.daemon?.bindWhile(lifetime) }
  }

  override fun toString() = "${javaClass.simpleName}(creationSide=$creationSide, uniqueId='$uniqueId')"
}

/** A document whose changes travel in patches. */
class PatchEngineDocumentModel(
  extensions: List<DocumentExtension>,
  creationSide: CreationSide,
  isWriteThreadOnly: Boolean,
  uniqueId: String,
) : RdDocumentModel(extensions, creationSide, isWriteThreadOnly, uniqueId)

class DocumentsOperationModel {
  val documents = ViewableMap<RdDocumentId, RdDocumentModel>()
  /** Documents the frontend keeps open while no text control holds them. */
  val keepAliveDocumentIds: MutableSet<RdDocumentId> = ConcurrentHashMap.newKeySet()
  val hostReleasedDocument = Signal<RdDocumentId>()
  val hostReleasedEditor = Signal<TextControlId>()
  val clientOpenedWithError = Signal<RdDocumentId>()
  /** The backend's text of a document; null for a document it does not have. */
  val getDocumentText = RdCall<RdDocumentId, DocumentTextModel?>()
}

data class DocumentTextModel(val text: String)

val IProtocol.documentsOperationModel: DocumentsOperationModel
  get() = getOrCreateExtension(DocumentsOperationModel::class, ::DocumentsOperationModel)

/** The backend refreshes its files from disk. */
class RdRefreshRequest : RdRequest

/** The backend saves all its documents. */
class RdSaveAllRequest : RdRequest

/** The backend saves its settings: all of them when [forceAll], at once when [forceImmediately]. */
data class RdSaveSettingsRequest(val forceAll: Boolean, val forceImmediately: Boolean) : RdRequest

abstract class AbstractDocumentVersion

/** A document's version: a count of its changes and a hash of its text. */
data class RdDocumentVersion(val value: Int, val hash: Int) : AbstractDocumentVersion()

data class RdPatchDocumentVersion(
  val version: AbstractDocumentVersion,
  override val id: RdDocumentId,
  val uniqueId: String?,
) : RdPatchItemVersion

abstract class RdDocumentChangeBase : RdPatchItem {
  abstract val documentId: RdDocumentId
  abstract val oldVersion: RdDocumentVersion
  abstract val newVersion: RdDocumentVersion
  abstract val uniqueId: String?
}

enum class RdDocumentModificationKind { Typing, Other }

/** Replaces [oldText] at [offset] with [newText]; [oldDocumentLength] is the length before. */
data class RdDocumentChange(
  val offset: Int,
  val moveOffset: Int,
  val newText: String,
  val oldText: String,
  val modificationKind: RdDocumentModificationKind,
  val oldDocumentLength: Int,
  val text: String?,
  val isWholeTextReplaced: Boolean?,
  override val documentId: RdDocumentId,
  override val newVersion: RdDocumentVersion,
  override val oldVersion: RdDocumentVersion,
  override val uniqueId: String?,
) : RdDocumentChangeBase()

/** Sets the whole text of the document. */
data class RdResetDocumentChange(
  val text: String,
  override val documentId: RdDocumentId,
  override val oldVersion: RdDocumentVersion,
  override val newVersion: RdDocumentVersion,
  override val uniqueId: String?,
) : RdDocumentChangeBase()
