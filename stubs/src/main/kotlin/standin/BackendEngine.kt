// Stand-in for the backend's side of the frontend's request queue: it answers the requests of each
// message the frontend sends, in order, in one message of responses. A patch of the frontend goes
// into the backend's copy of its documents and carets; a typed key or an editor action is applied at
// the caret of that copy, and the patch of what the backend did is sent back. Other areas serve their
// own kinds of requests through [serve]. The copies are those of BackendDocuments; the backend may also
// change a document on its own and send the patch, or start a live template in it (typing in its
// active range then changes its mirrors alike).
package standin

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.editor.EditorVersionHolder
import com.jetbrains.rd.ide.editor.getInitialEditorVersion
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdCaret
import com.jetbrains.rd.ide.model.RdCaretId
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModificationKind
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdHotspotRangeUpdate
import com.jetbrains.rd.ide.model.RdHotspotRangesUpdate
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.ide.model.RdSelection
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RdTypeKeyRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class BackendEngine(private val protocol: IProtocol, private val lifetime: Lifetime, private val documents: BackendDocuments) {
  private val model get() = protocol.documentsOperationModel.requestResponseModel
  private val handlers = LinkedHashMap<Class<*>, (Long, RdRequest) -> RdResponse>()

  /** Every request received, in order. */
  val received: MutableList<RdRequest> = CopyOnWriteArrayList()

  /** Answers requests of the kind with the handler, given the request's id. */
  @Suppress("UNCHECKED_CAST")
  fun <T : RdRequest> serve(kind: Class<T>, handler: (Long, T) -> RdResponse) {
    handlers[kind] = handler as (Long, RdRequest) -> RdResponse
  }

  fun start() {
    serve(RdApplyPatchRequest::class.java) { id, request ->
      documents.applyFrontendPatch(request.patch)
      RdSuccessResponse(id, null)
    }
    // A typed key goes in as plain text with no typed handlers, so no closing bracket or quote is
    // added, unlike the IDE, which pairs them.
    serve(RdTypeKeyRequest::class.java) { id, request -> typeKey(id, request.editorId, request.char.toString()) }
    serve(RdCallEditorActionRequest::class.java) { id, request ->
      when (request.actionId) {
        "EditorEnter" -> typeKey(id, request.editorId, "\n")
        else -> RdSuccessResponse(id, RdPatch(emptyList(), emptyList(), emptyList(), emptyList()))
      }
    }
    // As over a wire, the requests are answered after the frontend's call returns.
    model.requestsWithTime.advise(lifetime) { requests -> protocol.scheduler.queue { answer(requests) } }
    model.backendBound.set(Unit)
  }

  private fun answer(requests: RdRequests) {
    val responses = requests.requests.map { holder ->
      received.add(holder.request)
      val handler = handlers.entries.firstOrNull { it.key.isInstance(holder.request) }?.value
      try {
        handler?.invoke(holder.id, holder.request) ?: RdFailureResponse("No handler of ${holder.request.javaClass.simpleName}", holder.id)
      }
      catch (e: Exception) {
        RdFailureResponse(e.toString(), holder.id)
      }
    }
    model.responsesWithTime.fire(RdResponses(responses, System.currentTimeMillis() * 1_000_000))
  }

  /**
   * The backend changes a document on its own (as a refactoring or another user would): its copy
   * changes, and the frontend gets the patch, with the version it expects the document to have.
   */
  fun change(id: RdDocumentId, offset: Int, oldLength: Int, text: String) {
    val patch = documents.change(id, offset, oldLength, text)
    val version = documents.copyOf(id)!!.version
    // The carets of the document's editors move with the text, as in any editor.
    fun shift(point: DocOffsetAndVirtualModel) = when {
      point.offset <= offset -> point
      point.offset >= offset + oldLength -> point.copy(offset = point.offset + text.length - oldLength)
      else -> point.copy(offset = offset)
    }
    for (editorId in protocol.documentsOperationModel.documents[id]?.textControls?.keys.orEmpty()) {
      val state = documents.caretsOf(editorId) ?: continue
      val carets = state.carets.map { RdCaret(it.id, shift(it.offset), RdSelection(shift(it.selection.start), shift(it.selection.end))) }
      documents.setCarets(editorId, RdCaretState(state.primaryCaretId, carets, version), documents.editorVersionOf(editorId) ?: getInitialEditorVersion())
    }
    model.backendPatches.fire(RdPatchWithMetadata(patch))
  }

  /**
   * The backend starts a live template in the document: the user edits the active range, and the
   * mirror ranges repeat its text. The frontend is told each range with its text now.
   */
  fun liveTemplate(id: RdDocumentId, active: IntRange, mirrors: List<IntRange>) {
    val copy = documents.copyOf(id)!!
    template = LiveTemplate(id, (listOf(active) + mirrors).map { intArrayOf(it.first, it.last + 1) })
    fun range(r: IntRange) = RdHotspotRangeUpdate(id, copy.version, r.first, r.last + 1, copy.text.substring(r))
    model.backendPatches.fire(RdPatchWithMetadata(RdPatch(listOf(RdHotspotRangesUpdate(range(active), mirrors.map(::range))), emptyList(), emptyList(), emptyList())))
  }

  /** The backend's live template: its active range first, then its mirrors (start, exclusive end). */
  private class LiveTemplate(val id: RdDocumentId, val ranges: List<IntArray>) {
    /** Moves the ranges for a change of [start, end) to a text of the length; false when it crosses a range's edge. */
    fun shift(start: Int, end: Int, length: Int): Boolean {
      for (range in ranges) when {
        end <= range[0] && start < range[0] -> { range[0] += length - (end - start); range[1] += length - (end - start) }
        start >= range[0] && end <= range[1] -> range[1] += length - (end - start)
        start >= range[1] -> {}
        else -> return false
      }
      return true
    }
  }

  private var template: LiveTemplate? = null

  /** As the backend's template does after a change in its active range: the mirrors get its text. Answers the changes. */
  private fun updateMirrors(id: RdDocumentId, start: Int, end: Int, length: Int): List<RdPatchItem> {
    val current = template?.takeIf { it.id == id } ?: return emptyList()
    val active = current.ranges[0]
    if (start < active[0] || end > active[1] || !current.shift(start, end, length)) return emptyList<RdPatchItem>().also { template = null }
    val text = documents.copyOf(id)!!.text.substring(active[0], active[1])
    return current.ranges.drop(1).flatMap { mirror ->
      val (mirrorStart, mirrorEnd) = mirror[0] to mirror[1]
      current.shift(mirrorStart, mirrorEnd, text.length)
      documents.change(id, mirrorStart, mirrorEnd - mirrorStart, text).changes
    }
  }

  /**
   * Puts the text at the primary caret of the editor's copy, in place of its selection, and moves the
   * caret after it, as typing does on the frontend; answers with the patch of the document change
   * and the caret change, with the versions before and after them.
   */
  fun typeKey(requestId: Long, editorId: TextControlId, text: String): RdResponse {
    val copy = documents.copyOf(editorId.documentId) ?: return RdFailureResponse("No document ${editorId.documentId}", requestId)
    val oldState = documents.caretsOf(editorId) ?: initialCaretState(copy.version)
    val primary = oldState.carets.firstOrNull { it.id == oldState.primaryCaretId } ?: return RdFailureResponse("No caret in $editorId", requestId)
    val start = minOf(primary.selection.start.offset, primary.selection.end.offset, primary.offset.offset).coerceIn(0, copy.text.length)
    val end = maxOf(primary.selection.start.offset, primary.selection.end.offset).coerceIn(start, copy.text.length)
    val oldVersion = copy.version
    val change = documents.change(editorId.documentId, start, end - start, text, RdDocumentModificationKind.Typing)
    val mirrored = updateMirrors(editorId.documentId, start, end, text.length)
    val newVersion = copy.version

    val position = DocOffsetAndVirtualModel(start + text.length, 0, false)
    val moved = oldState.carets.map { if (it.id == primary.id) RdCaret(it.id, position, RdSelection(position, position)) else it }
    val newState = RdCaretState(oldState.primaryCaretId, moved, newVersion)
    val oldEditorVersion = documents.editorVersionOf(editorId) ?: getInitialEditorVersion()
    val newEditorVersion = EditorVersionHolder(oldEditorVersion).incrementVersion(newState)
    documents.setCarets(editorId, newState, newEditorVersion)

    val expected = listOf<RdPatchItemVersion>(RdPatchDocumentVersion(oldVersion, editorId.documentId, copy.uniqueId), RdPatchEditorVersion(oldEditorVersion, editorId))
    val updated = listOf<RdPatchItemVersion>(RdPatchDocumentVersion(newVersion, editorId.documentId, copy.uniqueId), RdPatchEditorVersion(newEditorVersion, editorId))
    return RdSuccessResponse(requestId, RdPatch(change.changes + RdCaretStateChange(oldState, newState, editorId) + mirrored, emptyList(), expected, updated))
  }

  /** The caret of an editor that never moved: at the start of the text, as the frontend's first caret. */
  private fun initialCaretState(version: RdDocumentVersion): RdCaretState {
    val start = DocOffsetAndVirtualModel(0, 0, false)
    val id = RdCaretId(true, 1)
    return RdCaretState(id, listOf(RdCaret(id, start, RdSelection(start, start))), version)
  }
}
