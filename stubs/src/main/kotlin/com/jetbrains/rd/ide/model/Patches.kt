// Stand-in for the protocol model of patches: what a patch changes (a document, an editor's carets...)
// and the version of each changed thing that a patch moves to; the requests the frontend sends, the
// backend's responses and patches, and the model that carries them. Both sides share these objects.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.protocol.ModelExtensions
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal

/** The identity of a thing that patches change (a document, a text control...). */
interface RdPatchItemId

interface RdPatchItem

/** The version that the thing named by [id] has after a patch. */
interface RdPatchItemVersion {
  val id: RdPatchItemId
}

data class RdPatch(
  val changes: List<RdPatchItem>,
  val features: List<RdPatchItem>,
  val expectedItemVersions: List<RdPatchItemVersion>,
  val updatedItemVersions: List<RdPatchItemVersion>,
)

enum class ChangeReason { UNKNOWN }

data class RdPatchWithMetadata(
  val patch: RdPatch,
  val changeReason: ChangeReason = ChangeReason.UNKNOWN,
  val changeReasonExtra: String? = null,
  val batchSize: Int = 0,
)

/** A command step of a patch (undo/redo grouping): the start or the finish of a command of the other side. */
class RdCmdItem(val descriptor: RdPatchCmdDescriptor) : RdPatchItem

sealed interface RdPatchCmdDescriptor

data class RdPatchCmdStart(val name: String?) : RdPatchCmdDescriptor

class RdPatchCmdFinish : RdPatchCmdDescriptor

/** The version of a command step (commands have no state of their own to version). */
data class RdCmdItemVersion(override val id: RdPatchItemId) : RdPatchItemVersion

/** The sizes of the undo and redo stacks of a file (of the project when there is none) after an undo step. */
data class RdStackSizeItem(val fileId: RdFileId?, val undoStackSize: Int, val redoStackSize: Int) : RdPatchItem

/** What the frontend asks the backend to do. */
interface RdRequest

data class RdApplyPatchRequest(val patch: RdPatch) : RdRequest

/** A typed key: the backend types it at its caret; the patch is the frontend's speculative result, if any. */
data class RdTypeKeyRequest(val char: Char, val editorId: TextControlId, val patch: RdPatch?) : RdRequest

/** An editor action (by the backend's id): the backend runs it at its caret; the patch is the frontend's speculative result, if any. */
data class RdCallEditorActionRequest(
  val actionId: String,
  val editorId: TextControlId,
  val patch: RdPatch?,
  val timestamps: ActionTimestampSetModel,
) : RdRequest

data class RdRetryTimestamp(val timestamp: Long, val generation: Long)

class RdTelemetryData(val entries: Map<String, String>)

interface RdTelemetryDataHolder {
  val telemetryData: RdTelemetryData?
}

data class RdRequestHolder(
  val id: Long,
  val request: RdRequest,
  val retryTimestamp: RdRetryTimestamp,
  override val telemetryData: RdTelemetryData? = null,
) : RdTelemetryDataHolder

data class RdRequests(val requests: List<RdRequestHolder>, val timestamp: Long)

abstract class RdResponse {
  abstract val requestId: Long
}

/** Done; the patch is what the backend did, null when it did nothing more than the frontend said. */
data class RdSuccessResponse(override val requestId: Long, val patch: RdPatch?) : RdResponse()

open class RdFailureResponse(val message: String, override val requestId: Long) : RdResponse() {
  override fun toString() = "RdFailureResponse(requestId=$requestId, message=$message)"
}

/** Failed because the editor the request names was unbound from the backend a moment ago. */
class RdNoEditorFoundResponse(message: String, requestId: Long) : RdFailureResponse(message, requestId)

/** Not done now: the request is to be sent again with the timestamp given. */
data class RdRetryResponse(override val requestId: Long, val retryTimestamp: RdRetryTimestamp, val message: String) : RdResponse()

data class RdResponses(val responses: List<RdResponse>, val timestamp: Long)

/**
 * All members are local reactive objects in this stub, so a fire or set reaches only this process,
 * unlike the protocol's bound model, which carries it to the other side.
 */
class RequestResponseModel {
  /** Frontend to backend. */
  val requestsWithTime = Signal<RdRequests>()

  /** Backend to frontend, in the order of the requests. */
  val responsesWithTime = Signal<RdResponses>()

  /** Backend to frontend: changes the backend made on its own. */
  val backendPatches = Signal<RdPatchWithMetadata>()

  /** Set by the backend once it serves the requests. */
  val backendBound = OptProperty<Unit>()

  /** Frontend to backend, when the frontend recovers: forget the requests not answered yet. */
  val dropAllRequests = com.jetbrains.rd.framework.impl.RdCall<Unit, Unit>()

  /** Frontend to backend: a patch that sets the editors (and their documents) to the backend's state; null when it has none. */
  val getEditorStates = com.jetbrains.rd.framework.impl.RdCall<List<TextControlId>, RdPatch?>()
}

val DocumentsOperationModel.requestResponseModel: RequestResponseModel
  get() = ModelExtensions.getOrCreate(this, RequestResponseModel::class) { RequestResponseModel() }
