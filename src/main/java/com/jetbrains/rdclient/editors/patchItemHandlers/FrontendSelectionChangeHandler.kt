/*
 * Applies caret and selection patch items to a frontend editor, choosing the path by the patch
 * operation type. Rollback applies the reversed step through the editor's synchronizer and records
 * the original step in the rebase session. Redo replays the item against the current document
 * version and rebuilds carets from the resulting state. Every other operation resolves a
 * synchronizer, preferring a postponed one over the editor's own, and then either soft-updates it,
 * ignores the step or hands it the selection. Before a rollback, a shared CaretRestoreHelper saves
 * the primary caret's leansForward flag, but only while no value is stored yet.
 */
package com.jetbrains.rdclient.editors.patchItemHandlers

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.ide.editor.CaretRestoreHelper
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.editor.PatchEngineEditorSynchronizer
import com.jetbrains.rd.ide.editor.actualState
import com.jetbrains.rd.ide.editor.getCaretById
import com.jetbrains.rd.ide.editor.reverse
import com.jetbrains.rd.ide.editor.setId
import com.jetbrains.rd.ide.model.RdCaretModelChange
import com.jetbrains.rd.ide.model.RdCaretStateSnapshot
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.editors.deferred.postponedSynchronizer
import com.jetbrains.rdclient.editors.deferred.PostponedEditorSynchronizer
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import com.jetbrains.rdclient.requests.PatchItemOperationType

private val logger = logger<FrontendSelectionChangeHandler>()

class FrontendSelectionChangeHandler : FrontendRdPatchItemHandler<RdPatchItemVersion, RdSelectionChangeBase> {
    override fun apply(item: RdSelectionChangeBase, context: FrontendRdPatchHandlerContext) {
        val operation = context.operation
        logger.trace { "Applying selection change step: ${item.editorId} with operation type $operation" }

        // Rollback and Redo never go through getSynchronizer, so they ignore any postponed
        // synchronizer and work on the live editor directly.
        when (operation) {
            PatchItemOperationType.Rollback -> rollback(item, context, context.rebaseSession)
            PatchItemOperationType.Redo -> redo(item, context)

            else -> {
                val synchronizer = getSynchronizer(item, context.session)
                // Null means there is neither a postponed synchronizer nor an editor synchronizer
                // for this id, and the step is dropped with only a warning.
                if (synchronizer == null) {
                    logger.warn("There is no synchronizer for ${item.editorId}")
                    return
                }

                when (operation) {
                    is PatchItemOperationType.SoftRollback -> { // Ignore soft rollback
                    }

                    is PatchItemOperationType.SoftPerform, is PatchItemOperationType.SoftRedo -> {
                        // Only these two synchronizer kinds are matched, so with any other
                        // synchronizer a soft step has no effect; the flag tells softUpdate
                        // whether the step is a SoftRedo or a SoftPerform.
                        when (synchronizer) {
                            is PatchEngineEditorSynchronizer -> synchronizer.softUpdate(item, operation is PatchItemOperationType.SoftRedo)
                            is PostponedEditorSynchronizer -> synchronizer.softUpdate(item, operation is PatchItemOperationType.SoftRedo)
                        }
                    }

                    else -> {
                        // Any other operation requires the item to be an RdCaretModelChange, and
                        // the cast throws for any other RdSelectionChangeBase subtype.
                        synchronizer.receiveSelection(item as RdCaretModelChange)
                    }
                }
            }
        }
    }

    private fun getSynchronizer(
        item: RdSelectionChangeBase,
        session: ClientAppSession
    ): EditorSynchronizer? {
        // A postponed synchronizer registered for the editor id wins, and the editor is looked up
        // only when there is none.
        val postponedSynchronizer = item.editorId.postponedSynchronizer
        if (postponedSynchronizer != null) {
            return postponedSynchronizer
        }

        val editor = item.editorId.toEditorOrNull()
        if (editor == null) {
            logger.warn("There is no editor for ${item.editorId}")
            return null
        }

        // This can still be null if the editor has no synchronizer for this session, and the
        // caller handles that case.
        val synchronizer = editor.getEditorSynchronizer(session)
        return synchronizer
    }

    private fun rollback(
        step: RdSelectionChangeBase,
        context: FrontendRdPatchHandlerContext,
        rebaseSession: FrontendRebaseSession
    ) {
        val editor = step.editorId.toEditorOrNull()
        if (editor == null) {
            logger.trace { "Do not rollback caret state change: ${step.editorId} with operation type ${context.operation} because editor does not exist" }
            return
        }

        val caretRestoreHelper = CaretRestoreHelper.getInstance()
        // The flag is written only while it is null, so later rollbacks do not overwrite the value
        // captured by the first one.
        if (caretRestoreHelper.lastCaretBeforeRollbackLeansForward == null) {
            caretRestoreHelper.lastCaretBeforeRollbackLeansForward = editor.caretModel.primaryCaret.logicalPosition.leansForward
        }

        logger.trace { "Rollback caret state change: ${step.editorId} with operation type ${context.operation}" }
        val synchronizer = editor.getEditorSynchronizer(context.session)
        // Unlike the perform path, a missing synchronizer here throws IllegalStateException
        // instead of logging and returning.
        if (synchronizer == null) error("editor synchronizer is null")

        // The reversed step goes to the editor first, and only then is the original step recorded
        // in the rebase session.
        synchronizer.receiveSelection(step.reverse() as RdCaretModelChange)
        rebaseSession.record(step as RdPatchItem)
    }

    private fun redo(item: RdSelectionChangeBase, context: FrontendRdPatchHandlerContext) {
        val editor = item.editorId.toEditorOrNull()
        if (editor == null) {
            logger.warn("There is no editor for ${item.editorId}")
            return
        }

        // Snapshots marked documentChangeWrapping are skipped, because the log line says they are
        // recorded together with their document change.
        if (item is RdCaretStateSnapshot && item.documentChangeWrapping) {
            logger.trace("Do not replay item:${item.printToString()} because it will be recorded for according document change by itself")
            return
        }

        val rebaseSession = context.rebaseSession
        // A document synchronizer must exist, because the !! throws NullPointerException
        // otherwise; its version must also be an RdDocumentVersion for the cast.
        val documentSynchronizer = editor.document.getDocumentSynchronizer(context.session)!!
        val state = rebaseSession.replay(item, documentSynchronizer.version as RdDocumentVersion).actualState

        state.carets.forEach {
            var caret = editor.caretModel.getCaretById(it.id)

            // A caret that is missing by id is created at the snapshot offset, marked primary if
            // its id matches primaryCaretId, and tagged with the id. addCaret can return null, so
            // the safe calls below then skip that caret.
            if (caret == null) {
                val isPrimary = it.id == state.primaryCaretId
                val newLogicalPosition = editor.offsetToLogicalPosition(it.offset.offset)
                caret = editor.caretModel.addCaret(newLogicalPosition, isPrimary)
                caret?.setId(it.id)
            }

            // An offset of -1 means no position, so the caret is left where it is.
            if (it.offset.offset != -1) caret?.moveToOffset(it.offset.offset)

            val selection = it.selection
            // A selection is set only when both ends are known and it is non-empty. For example,
            // start 5 and end 12 selects seven characters, while 5 and 5, or 12 and 5, leave the
            // caret's current selection unchanged.
            if (selection.start.offset != -1
                && selection.end.offset != -1
                && selection.start.offset < selection.end.offset
            ) {
                caret?.setSelection(
                    selection.start.offset,
                    selection.end.offset
                )
            }
        }
    }
}
