// Stand-in for the backend's documents and editors: it serves the folder's files as documents, text
// controls and file editors (editor tabs) in the protocol model, keeps its own copy of each document
// (text, version, carets of its editors) and applies to it the patches the frontend sends. It saves
// its copies to disk when the frontend asks and tells the frontend which version it saved. It keeps
// the undo history of its copies (a step per patch, or per run of typed keys) and undoes or redoes
// its last step of a document when the frontend asks, and a clipboard that the frontend can paste.
package standin

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.document.AFTER_DOCUMENT_SAVED
import com.intellij.platform.split.document.DocumentSaveEvent
import com.intellij.platform.split.document.DocumentVersionStamp
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.document.initialDocVersion
import com.jetbrains.rd.ide.document.nextVersion
import com.jetbrains.rd.ide.editor.actualState
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.CrumbsTextControlExtension
import com.jetbrains.rd.ide.model.DeferredCompositeModel
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.FileEditorManagerEventModel
import com.jetbrains.rd.ide.model.FileEditorModelWithId
import com.jetbrains.rd.ide.model.FileEditorPolicyModel
import com.jetbrains.rd.ide.model.FileEditorProviderModel
import com.jetbrains.rd.ide.model.FailedRequestComposite
import com.jetbrains.rd.ide.model.OpenRequest
import com.jetbrains.rd.ide.model.OpenedCompositeInformation
import com.jetbrains.rd.ide.model.PatchEngineDocumentModel
import com.jetbrains.rd.ide.model.PatchEngineTextControlModel
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.DocumentTextModel
import com.jetbrains.rd.ide.model.RdCaret
import com.jetbrains.rd.ide.model.RdCaretId
import com.jetbrains.rd.ide.model.RdCaretStateSnapshot
import com.jetbrains.rd.ide.model.RdScrollingRequest
import com.jetbrains.rd.ide.model.RdSelection
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.editor.EditorVersionHolder
import com.jetbrains.rd.ide.editor.getInitialEditorVersion
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModificationKind
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdRefreshRequest
import com.jetbrains.rd.ide.model.RdResetDocumentChange
import com.jetbrains.rd.ide.model.RdSaveAllRequest
import com.jetbrains.rd.ide.model.RdSaveSettingsRequest
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.UndoRdApplyPatchRequest
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.ClipboardModel
import com.jetbrains.rd.ide.model.RequestCompositeQuery
import com.jetbrains.rd.ide.model.RequestCompositeResponse
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.SuccessfulRequestComposite
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.TextFileEditorModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.ide.model.NavigationBase
import com.jetbrains.rd.ide.model.NavigationByFileId
import com.jetbrains.rd.ide.model.NavigationByPath
import com.jetbrains.rd.ide.model.RdOpenFileDescriptor
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.RdRequestFocusRequest
import com.jetbrains.rd.ide.model.projectDocumentOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class BackendDocuments(private val protocol: IProtocol, private val lifetime: Lifetime, private val files: BackendFiles) {
  /** The backend's copy of a document: its text, its version and the unique id of its shared model. */
  class DocumentCopy(var text: String, var version: RdDocumentVersion, val uniqueId: String?)

  private val documents = ConcurrentHashMap<RdDocumentId, DocumentCopy>()
  private val carets = ConcurrentHashMap<TextControlId, RdCaretState>()
  private val editorVersions = ConcurrentHashMap<TextControlId, RdEditorVersion>()
  private val model get() = protocol.documentsOperationModel

  /** The editor the frontend selected last, as the backend heard it. */
  @Volatile
  var selectedEditor: RdFileEditorId? = null
    private set

  val documentCopies: Map<RdDocumentId, DocumentCopy> get() = documents

  /** Answers the document requests of the frontend: saving and refreshing. */
  fun start(engine: BackendEngine) {
    engine.serve(RdSaveAllRequest::class.java) { id, _ ->
      saveAll()
      RdSuccessResponse(id, null)
    }
    // Settings are not saved here: the request only gets a success answer, unlike the IDE's
    // backend, which writes its settings to disk on this request.
    engine.serve(RdSaveSettingsRequest::class.java) { id, _ -> RdSuccessResponse(id, null) }
    // Nothing is reread from disk: the request only gets a success answer, unlike the IDE, which
    // refreshes its files from disk and reloads changed documents.
    engine.serve(RdRefreshRequest::class.java) { id, _ -> RdSuccessResponse(id, null) }
    engine.serve(UndoRdApplyPatchRequest::class.java) { id, request -> undoOrRedo(id, request.patch) }
    model.getDocumentText.set { id: RdDocumentId -> copyOf(id)?.let { DocumentTextModel(it.text) } }
  }

  /** A step of undo: what one patch, or one run of typed keys, changed in a document, oldest first. */
  private class UndoStep(val documentId: RdDocumentId, val typing: Boolean) {
    val changes = mutableListOf<RdDocumentChange>()
  }

  private val undoSteps = ArrayDeque<UndoStep>()
  private val redoSteps = ArrayDeque<UndoStep>()
  private var typingMayMerge = false

  private fun recordStep(changes: List<RdDocumentChange>, typing: Boolean) = synchronized(undoSteps) {
    val documentId = changes.firstOrNull()?.documentId ?: return
    val last = undoSteps.lastOrNull()
    val step = if (typing && typingMayMerge && last != null && last.typing && last.documentId == documentId) last
    else UndoStep(documentId, typing).also { undoSteps.addLast(it); redoSteps.clear() }
    step.changes += changes
    typingMayMerge = typing
  }

  /**
   * The frontend undid or redid a step of a document (its patch says which document, and what it
   * did): the backend undoes its last step of that document when the frontend's first change reverts
   * that step's last change, else redoes its last undone step when the change does that step's first
   * change again; it answers with the patch of what it did.
   */
  private fun undoOrRedo(requestId: Long, frontendPatch: RdPatch): RdResponse = synchronized(undoSteps) {
    val first = frontendPatch.changes.filterIsInstance<RdDocumentChange>().firstOrNull() ?: return RdSuccessResponse(requestId, null)
    val undo = undoSteps.lastOrNull { it.documentId == first.documentId }
    val redo = redoSteps.lastOrNull { it.documentId == first.documentId }
    val isUndo = when {
      undo != null && undo.changes.last().let { it.offset == first.offset && it.newText == first.oldText && it.oldText == first.newText } -> true
      redo != null && redo.changes.first().let { it.offset == first.offset && it.oldText == first.oldText && it.newText == first.newText } -> false
      else -> return RdFailureResponse("The backend has no step of ${first.documentId} to undo or redo as the frontend did", requestId)
    }
    val step = if (isUndo) undo!! else redo!!
    (if (isUndo) undoSteps else redoSteps).remove(step)
    typingMayMerge = false
    val patches = if (isUndo) step.changes.asReversed().map { change(it.documentId, it.offset, it.newText.length, it.oldText, record = false) }
    else step.changes.map { change(it.documentId, it.offset, it.oldText.length, it.newText, record = false) }
    (if (isUndo) redoSteps else undoSteps).addLast(step)
    // The caret of the frontend's editor goes where the step began (undo) or ended (redo), as there.
    val editorId = frontendPatch.changes.filterIsInstance<RdSelectionChangeBase>().firstOrNull()?.editorId
    val caret = if (isUndo) step.changes.first().let { it.offset + it.oldText.length } else step.changes.last().let { it.offset + it.newText.length }
    val all = patches + listOfNotNull(editorId?.let { caretChange(it, caret) })
    RdSuccessResponse(requestId, RdPatch(all.flatMap { it.changes }, emptyList(), all.flatMap { it.expectedItemVersions }.distinctBy { it.id },
                                         all.flatMap { it.updatedItemVersions }.reversed().distinctBy { it.id }))
  }

  /** Moves the editor's primary caret to the offset, as the backend's own edit does: the patch of the caret change, with the editor's versions. */
  private fun caretChange(editorId: TextControlId, offset: Int): RdPatch {
    val position = DocOffsetAndVirtualModel(offset, 0, false)
    val caretId = caretsOf(editorId)?.primaryCaretId ?: RdCaretId(true, 1)
    val start = DocOffsetAndVirtualModel(0, 0, false)
    val oldState = caretsOf(editorId) ?: RdCaretState(caretId, listOf(RdCaret(caretId, start, RdSelection(start, start))), copyOf(editorId.documentId)!!.version)
    val moved = oldState.carets.map { if (it.id == caretId) RdCaret(it.id, position, RdSelection(position, position)) else it }
    val newState = RdCaretState(caretId, moved, copyOf(editorId.documentId)!!.version)
    val oldVersion = editorVersionOf(editorId) ?: getInitialEditorVersion()
    val newVersion = EditorVersionHolder(oldVersion).incrementVersion(newState)
    setCarets(editorId, newState, newVersion)
    return RdPatch(listOf(RdCaretStateChange(oldState, newState, editorId)), emptyList(), listOf(RdPatchEditorVersion(oldVersion, editorId)), listOf(RdPatchEditorVersion(newVersion, editorId)))
  }

  /** The backend's clipboard, shared with the frontend's. */
  private val clipboard get() = protocol.getOrCreateExtension(ClipboardModel::class) { ClipboardModel() }

  /** Copies the text on the backend: the frontend's clipboard gets it. */
  fun copy(text: String) = clipboard.content.set(ClipboardContent(text, false))

  /** The text on the backend's clipboard. */
  val clipboardText: String? get() = clipboard.content.value?.text

  /**
   * Serves the solution's editor tabs: the frontend asks for a file's tab, the backend opens it there;
   * the frontend asks to navigate to a place of a file, the backend shows its tab with the caret there.
   */
  fun serve(solution: Solution) {
    val editors = solution.fileEditorsModel
    // The backend opens the tab on its own (UI) thread, whichever thread of the frontend asks.
    editors.requestComposite.set(null, protocol.scheduler) { _, query: RequestCompositeQuery -> RdTask.fromResult(openComposite(solution, query)) }
    editors.selectionChanged.advise(lifetime) { event: FileEditorManagerEventModel -> selectedEditor = event.newEditorId }
    editors.requestOpenedBackendComposites.set { _: Unit ->
      editors.composites.keys.map { id -> OpenedCompositeInformation("EditorComposite(file=${files.pathOf(id.fileId)?.fileName})", "opened by the backend", id) }
    }
    val navigation = solution.projectDocumentOperationModel
    navigation.navigate.advise(lifetime) { navigate(solution, it) }
    navigation.navigateAsync.set { place: NavigationBase -> navigate(solution, place) }
  }

  /** Shows the file's tab (opening one when it has none) and asks the frontend to put the caret at the offset. */
  fun navigate(solution: Solution, place: NavigationBase) {
    val fileId = when (place) {
      is NavigationByFileId -> place.fileId
      is NavigationByPath -> files.fileId(files.folder.resolve(place.path))
      else -> return
    }
    val editors = solution.fileEditorsModel
    val existing = editors.composites.entries.firstOrNull { it.key.fileId == fileId }
    val compositeId = existing?.key ?: (openComposite(solution, RequestCompositeQuery(fileId, null)) as? SuccessfulRequestComposite)?.compositeId ?: return
    if (existing != null) existing.value.openWithFocus.fire(OpenRequest(true, true, null, false, false, false))
    val textControlId = (editors.composites[compositeId]?.editors?.firstOrNull()?.model as? TextFileEditorModel)?.editorId ?: return
    send(RdPatch(listOf(RdRequestFocusRequest(RdOpenFileDescriptor(place.offset), textControlId)), emptyList(), emptyList(), emptyList()))
  }

  /**
   * Opens the file in an editor tab: its document (shared once), a text control of a new tab, and the
   * tab's composite, which the backend then asks the frontend to show.
   */
  private fun openComposite(solution: Solution, query: RequestCompositeQuery): RequestCompositeResponse {
    files.pathOf(query.fileId) ?: return FailedRequestComposite()
    val documentId = RdDocumentIdWithFileId(query.fileId)
    val document = model.documents.getOrPut(documentId) { PatchEngineDocumentModel(emptyList(), CreationSide.Backend, false, java.util.UUID.randomUUID().toString()) }
    val tabIndex = (document.textControls.keys.filter { it.kind == TextControlLocation.EditorTab }.maxOfOrNull { it.tabIndex } ?: 0) + 1
    val textControlId = TextControlId(documentId, tabIndex, TextControlLocation.EditorTab, ClientId.current.value, solution.projectId)
    // A tab the frontend shows at once (asynchronous tabs) binds its editor when the tab's model arrives.
    val deferred = query.fileUrl != null
    document.textControls[textControlId] = PatchEngineTextControlModel(true, CreationSide.Backend, arrayOf(CrumbsTextControlExtension()), null)
      .apply { deferFrontendBound = deferred }

    val editors = solution.fileEditorsModel
    val compositeId = RdFileEditorCompositeId(query.fileId, (editors.composites.keys.filter { it.fileId == query.fileId }.maxOfOrNull { it.index } ?: 0) + 1)
    val provider = FileEditorProviderModel("text-editor", FileEditorPolicyModel.NONE)
    val composite = FileEditorCompositeModel(listOf(FileEditorModelWithId(RdFileEditorId(compositeId, 0), TextFileEditorModel(textControlId, provider))))
    editors.composites[compositeId] = composite
    if (deferred) {
      // The frontend takes the tab's model from the deferred composites.
      editors.backendDeferredComposites[compositeId] = DeferredCompositeModel(OpenRequest(true, true, null, false, false, false), false)
        .also { it.model.set(composite) }
      return SuccessfulRequestComposite(compositeId)
    }
    composite.openWithFocus.fire(OpenRequest(requestFocus = true, selectAsCurrent = true, openMode = null, isSingletonEditorInWindow = false,
                                             isPinned = false, forceFocus = false))
    return SuccessfulRequestComposite(compositeId)
  }

  /** The copy of the document, read from its file on first use; null for a document of no file of the folder. */
  fun copyOf(id: RdDocumentId): DocumentCopy? = documents[id] ?: run {
    val path = (id as? RdDocumentIdWithFileId)?.let { files.pathOf(it.fileId) } ?: return null
    val uniqueId = model.documents[id]?.uniqueId?.ifEmpty { null }
    documents.getOrPut(id) { DocumentCopy(Files.readString(path), initialDocVersion, uniqueId) }
  }

  /** The carets of the editor as the backend last heard them. */
  fun caretsOf(id: TextControlId): RdCaretState? = carets[id]

  fun editorVersionOf(id: TextControlId): RdEditorVersion? = editorVersions[id]

  /** Takes what the frontend did into the copies: document changes, caret states and editor versions. */
  fun applyFrontendPatch(patch: RdPatch) {
    patch.changes.forEach(::applyItem)
    patch.changes.filterIsInstance<RdDocumentChange>().groupBy { it.documentId }.values.forEach { recordStep(it, false) }
    for (version in patch.updatedItemVersions) {
      if (version is RdPatchEditorVersion) editorVersions[version.id] = version.version
    }
  }

  /** Applies one change to the copies: a document change to its text and version, a caret change to the editor's carets. */
  fun applyItem(change: RdPatchItem) {
    when (change) {
      is RdDocumentChangeBase -> {
        val copy = copyOf(change.documentId) ?: return
        copy.text = when (change) {
          is RdDocumentChange -> copy.text.replaceRange(change.offset, change.offset + change.oldText.length, change.newText)
          is RdResetDocumentChange -> change.text
          else -> copy.text
        }
        copy.version = change.newVersion
      }
      is RdSelectionChangeBase -> carets[change.editorId] = change.actualState
    }
  }

  /** Sets the editor's carets and version, as the backend's own edit in it leaves them. */
  fun setCarets(id: TextControlId, state: RdCaretState, version: RdEditorVersion) {
    carets[id] = state
    editorVersions[id] = version
  }

  /**
   * Changes the copy on the backend's own account (as a refactoring would): answers the change and
   * the patch of it, with the versions before and after it, to send to the frontend.
   */
  fun change(id: RdDocumentId, offset: Int, oldLength: Int, text: String, kind: RdDocumentModificationKind = RdDocumentModificationKind.Other, record: Boolean = true): RdPatch {
    val copy = copyOf(id) ?: error("No document $id")
    val oldText = copy.text.substring(offset, offset + oldLength)
    val oldVersion = copy.version
    val newVersion = nextVersion(oldVersion, offset, offset, oldText, text, copy.text.length)
    val change = RdDocumentChange(offset, offset, text, oldText, kind, copy.text.length, null, false, id, newVersion, oldVersion, copy.uniqueId)
    applyItem(change)
    if (record) recordStep(listOf(change), kind == RdDocumentModificationKind.Typing)
    return RdPatch(listOf(change), emptyList(), listOf(RdPatchDocumentVersion(oldVersion, id, copy.uniqueId)),
                   listOf(RdPatchDocumentVersion(newVersion, id, copy.uniqueId)))
  }

  /** The backend moves the editor's caret (as a backend action would) and sends the frontend the caret state. */
  fun moveCaret(editorId: TextControlId, offset: Int) {
    val copy = copyOf(editorId.documentId) ?: error("No document ${editorId.documentId}")
    val caretId = caretsOf(editorId)?.primaryCaretId ?: RdCaretId(true, 1)
    val position = DocOffsetAndVirtualModel(offset, 0, false)
    val state = RdCaretState(caretId, listOf(RdCaret(caretId, position, RdSelection(position, position))), copy.version)
    val oldVersion = editorVersionOf(editorId) ?: getInitialEditorVersion()
    val newVersion = EditorVersionHolder(oldVersion).incrementVersion(state)
    setCarets(editorId, state, newVersion)
    send(RdPatch(listOf(RdCaretStateSnapshot(false, state, editorId)), emptyList(),
                 listOf(RdPatchEditorVersion(oldVersion, editorId)), listOf(RdPatchEditorVersion(newVersion, editorId))))
  }

  /** The backend asks the frontend to scroll the editor to the offset. */
  fun scrollTo(editorId: TextControlId, offset: Int) =
    send(RdPatch(listOf(RdScrollingRequest(ScrollingInfo(offset), editorId)), emptyList(), emptyList(), emptyList()))

  private fun send(patch: RdPatch) = model.requestResponseModel.backendPatches.fire(RdPatchWithMetadata(patch))

  /** Writes each copy whose text differs from its file, and tells the frontend the version it saved. */
  private fun saveAll() {
    for ((id, copy) in documents) {
      val fileId = (id as? RdDocumentIdWithFileId)?.fileId ?: continue
      val path = files.pathOf(fileId) ?: continue
      if (Files.exists(path) && Files.readString(path) == copy.text) continue
      Files.writeString(path, copy.text)
      files.changed(path)
      AFTER_DOCUMENT_SAVED.sendToClient(
        DocumentSaveEvent(files.rpcId(fileId), DocumentVersionStamp(copy.version.value, copy.version.hash), Files.getLastModifiedTime(path).toMillis()))
    }
  }
}
