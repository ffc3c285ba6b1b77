/*
 * Rebases caret, selection and document changes onto the document as it stands after edits that
 * came in later. While registered as a synchronizer listener, the session appends each document
 * change it is told about to a history list. `record` marks an anchor at the current end of that
 * history. `replay` then shifts the anchor's offsets through the later changes on the same
 * document, so `record` must run for an anchor before it is replayed. The session also gathers
 * validated patch item versions and passes conflict and restore counts to its conflict tracker.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.document.DocumentSynchronizerListenerOld
import com.jetbrains.rd.ide.document.DocumentSynchronizerListenersOld
import com.jetbrains.rd.ide.document.nextVersion
import com.jetbrains.rd.ide.document.shiftOnePoint
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.RdCaret
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdCaretStateSnapshot
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorChange
import com.jetbrains.rd.ide.model.RdInitialCaretStateSnapshot
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemId
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdSelection
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.tracing.SyncEventsLogger.RebaseSessionType
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.diagnostics.CaretMovementTracker
import com.jetbrains.rdclient.diagnostics.ConflictTracker
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.patches.FrontendRdPatchHandlerRegistry

class FrontendRebaseSession private constructor(
	private val conflictTracker: ConflictTracker,
	private val caretMovementTracker: CaretMovementTracker?,
) : DocumentSynchronizerListenerOld {

	companion object {
		private val logger: Logger = logger<FrontendRebaseSession>()

		/**
		 * Create a [FrontendRebaseSession] and use it to perform given [action] batch.
		 * While [action] runs, the session is registered as a [DocumentSynchronizerListenerOld]
		 *  for the provided client app [clientAppSession].
		 */
		inline fun using(
			clientAppSession: ClientAppSession,
			sessionType: RebaseSessionType,
			backendChangeReason: ChangeReason? = null,
			backendChangeReasonExtra: String? = null,
			backendBatchSize: Int = 0,
			batchSize: Int = 1,
			action: (FrontendRebaseSession) -> Unit,
		) {
			// Each session gets its own conflict and caret trackers, and both are reported once
			// the action ends.
			val conflictTracker = ConflictTracker(
				sessionType,
				backendChangeReason,
				backendChangeReasonExtra,
				backendBatchSize,
				batchSize,
			)
			val caretMovementTracker = CaretMovementTracker()
			val rebaseSession = createEmpty(
				sessionType = sessionType,
				conflictTracker = conflictTracker,
				caretMovementTracker = caretMovementTracker,
			)
			// The listener is added before the action so that document changes made during the
			// action reach the history; it is removed in `finally`, so this also happens when the
			// action throws.
			try {
				DocumentSynchronizerListenersOld.getInstance(clientAppSession).addListener(rebaseSession)
				action(rebaseSession)
			}
			finally {
				DocumentSynchronizerListenersOld.getInstance(clientAppSession).removeListener(rebaseSession)
				// Caret movements are handed to the conflict tracker before it reports its
				// summary.
				caretMovementTracker.reportAllMovements(conflictTracker)
				conflictTracker.reportSummary()
			}
		}

		/**
		 * Explicitly create an empty [FrontendRebaseSession] instance.
		 * This session shouldn't be used directly, prefer using [using] fabric method instead.
		 */
		fun createEmpty(
			sessionType: RebaseSessionType = RebaseSessionType.OTHER,
			conflictTracker: ConflictTracker = ConflictTracker(sessionType, batchSize = 1),
			caretMovementTracker: CaretMovementTracker? = null
		): FrontendRebaseSession {
			// Without a caret movement tracker, `beforeApply` does nothing for this session.
			return FrontendRebaseSession(conflictTracker, caretMovementTracker)
		}
	}

	/**
	 * Returns the backing map itself, so later calls to `validateAndUpdateVersions` show through
	 * any reference held by a caller.
	 */
	fun getUpdatedVersionsMap(): Map<RdPatchItemId, RdPatchItemVersion> {
		return updatedVersionsMutableMap
	}

	private val updatedVersionsMutableMap = mutableMapOf<RdPatchItemId, RdPatchItemVersion>()

	private val history = mutableListOf<RdDocumentChange>()
	/**
	 * Maps each recorded anchor to the index of the last history entry at the time it was
	 * recorded; a later `record` with an equal key replaces the index.
	 */
	private val pointers = mutableMapOf<Any, Int>()


	/**
	 * Checks the incoming versions alone, then merges them by id (a later version overwrites an
	 * earlier one with the same id) and checks the merged set again; either failure throws
	 * `IllegalStateException`.
	 */
	fun validateAndUpdateVersions(versions: List<RdPatchItemVersion>, ctx: FrontendRdPatchHandlerContext) {
		val registry = FrontendRdPatchHandlerRegistry.getInstance()
		if (!registry.validate(versions, ctx)) {
			error("Not matched versions")
		}

		for (version in versions) {
			updatedVersionsMutableMap.put(version.id, version)
		}

		if (!registry.validate(getUpdatedVersionsMap().values.toList(), ctx)) {
			error("Not matched versions")
		}
	}

	/**
	 * Changes are kept in arrival order and never removed, so pointer indices stay valid for the
	 * whole session.
	 */
	override fun change(change: RdDocumentChange) {
		history.add(change)
	}

	/**
	 * Rebuilds the selection change with every caret shifted, using the change itself as the
	 * anchor; subtypes not listed here throw.
	 */
	fun replay(change: RdSelectionChangeBase, newDocumentVersion: RdDocumentVersion): RdSelectionChangeBase {
		return when (change) {
			is RdCaretStateChange -> {
				RdCaretStateChange(
					this.replay(change, change.oldState, newDocumentVersion),
					this.replay(change, change.newState, newDocumentVersion),
					change.editorId,
				)
			}
			is RdCaretStateSnapshot -> {
				RdCaretStateSnapshot(
					change.documentChangeWrapping,
					this.replay(change, change.state, newDocumentVersion),
					change.editorId,
				)
			}
			is RdInitialCaretStateSnapshot -> {
				RdInitialCaretStateSnapshot(this.replay(change, change.state, newDocumentVersion), change.editorId)
			}
			else -> {
				error("Unsupported selection change: $change" )
			}
		}
	}

	/**
	 * Offset, selection start and selection end are each shifted on their own; caret ids and the
	 * primary caret id are kept, and the state is stamped with the new version.
	 */
	private fun replay(anchor: RdPatchItem, state: RdCaretState, newDocumentVersion: RdDocumentVersion): RdCaretState {
		val shiftCarets = state.carets.map { caret ->
			RdCaret(
				caret.id,
				replay(anchor, caret.offset),
				RdSelection(
					replay(anchor, caret.selection.start),
					replay(anchor, caret.selection.end),
				),
			)
		}
		return RdCaretState(state.primaryCaretId, shiftCarets, newDocumentVersion)
	}

	/**
	 * Only the offset moves; the virtual delta and the lean flag are copied unchanged.
	 */
	private fun replay(anchor: RdPatchItem, offsetAndVirtualModel: DocOffsetAndVirtualModel): DocOffsetAndVirtualModel {
		val shiftOffset = replay(anchor, offsetAndVirtualModel.offset)
		return DocOffsetAndVirtualModel(shiftOffset, offsetAndVirtualModel.virtualDelta, offsetAndVirtualModel.logicalLeansForward)
	}

	/**
	 *        general rebasing scheme
	 *
	 * original text          moved changes
	 *     |
	 *     |
	 * + - | - - - [rebased]  -+
	 *     v         |
	 *   change      |         |
	 *     |         |         v
	 *  document <- transform  |
	 *     |                   |
	 *     |                   |
	 * + - v - - - - - > current version
	 */
	fun replay(documentText: String, change: RdDocumentChange, currentDocumentVersion: RdDocumentVersion): RdDocumentChange {
		// A whole-text replacement is not shifted; only its version is advanced from the current
		// one, and the current version becomes its base.
		if (change.isWholeTextReplaced == true) {
			val newVersion = nextVersion(
				currentDocumentVersion,
				change.offset,
				change.moveOffset,
				change.oldText,
				change.newText,
				change.oldDocumentLength
			)

			return RdDocumentChange(
				change.offset,
				change.moveOffset,
				change.newText,
				change.oldText,
				change.modificationKind,
				change.oldDocumentLength,
				change.text,
				change.isWholeTextReplaced,
				change.documentId,
				newVersion,
				currentDocumentVersion,
				change.uniqueId
			)
		}

		// The change acts as its own anchor, so it must have been recorded. For example, if 2
		// characters were inserted at 0 after recording, a change replacing 3 characters at 5
		// becomes start 7 and end 10.
		val shiftOffset = replay(change, change.offset)
		val shiftMoveOffset = replay(change, change.moveOffset)

		// The old text and length are read back from the current document so that they match what
		// is there now; when the shifted end equals the start, the old text is empty.
		val shiftOldDocumentLength = documentText.length
		val shiftOldTextEndOffset = replay(change, change.offset + change.oldText.length)
		val shiftOldText = if (shiftOldTextEndOffset == shiftOffset) ""
		else documentText.substring(shiftOffset, shiftOldTextEndOffset)

		val newVersion = nextVersion(
			currentDocumentVersion,
			shiftOffset,
			shiftMoveOffset,
			shiftOldText,
			change.newText,
			shiftOldDocumentLength
		)

		return RdDocumentChange(
			shiftOffset,
			shiftMoveOffset,
			change.newText,
			shiftOldText,
			change.modificationKind,
			shiftOldDocumentLength,
			change.text,
			change.isWholeTextReplaced,
			change.documentId,
			newVersion,
			currentDocumentVersion,
			change.uniqueId
		)
	}

	/**
	 * Advanced logic to detect how document side changes affect this request.
	 *
	 * For instance, in this case:
	 * document offsets   0                1         2
	 *                    |-----------------|---------|--->
	 * item offsets       0        1           2
	 *                    |--------|-----------|-------->
	 * changes           <---[+++]-------------------[xxx]
	 * cursor before      |
	 * cursor after       |<-----1------>|
	 * cursor before                           |
	 * cursor after                            |<-2->|
	 * cursor before                                      |
	 * cursor after                                       |<-1->|
	 */
	private fun replay(anchor: RdPatchItem, offset: Int): Int {
		// An anchor that was never recorded is logged, and its offset is returned unshifted.
		val index = pointers.get(anchor)
		if (index == null) {
			logger.error("Can not find anchor patch item in the history: ${printToString(anchor)}")
			return offset
		}

		// The document id limits the later history to edits of the anchor's own document.
		val documentId = when (anchor) {
			is RdDocumentChangeBase -> {
				anchor.documentId
			}
			is RdEditorChange -> {
				anchor.editorId.documentId
			}
			else -> error("Unknown anchor: ${printToString(anchor)}")
		}

		// collect only changes from history that were applied after 'index'
		val changes = history
			.withIndex()
			.filter { it.index > index && it.value.documentId == documentId }
			.map { it.value }

		// A result of -1 is taken as no position; the shift is then retried forward, with
		// deletions leaning the other way.
		var newOffset = shiftOnePoint(changes, offset, forward = false, deletingLeans = false)
		if (newOffset == -1) {
			newOffset = shiftOnePoint(changes, offset, forward = true, deletingLeans = true)
		}

		if (newOffset == offset) {
			return offset
		}

		logger.trace("Offset was rebased: $offset -> $newOffset for change ${anchor::class.java.simpleName}")
		return newOffset
	}

	/**
	 * Stores internal session state, that will be utilized while [replay].
	 * Will rewrite previous [anchor], if any was provided.
	 */
	fun record(anchor: RdPatchItem) {
		// With 3 history entries the pointer is 2, so replay uses entries 3 onward; if nothing has
		// been recorded yet the pointer is -1 and the whole history counts.
		pointers[anchor] = history.size - 1
	}

	fun beforeApply(patches: List<RdPatchItem>) {
		// Only sessions built with a caret movement tracker watch editors.
		if (caretMovementTracker == null) return

		// Only selection changes name editors here, and editors that cannot be resolved or are
		// disposed are skipped.
		val selectionChanges = patches.filterIsInstance<RdSelectionChangeBase>()
		for (change in selectionChanges) {
			val editor = change.editorId.toEditorOrNull()
			if (editor == null) continue
			if (editor.isDisposed) continue
			caretMovementTracker.trackEditor(editor)
		}
	}

	fun trackConflict(request: FrontendAsyncRequest?, conflicts: Int) {
		conflictTracker.trackConflict(request, conflicts)
	}

	fun trackRestoredChanges(count: Int) {
		conflictTracker.trackRestoredChanges(count)
	}

}
