/*
 * Applies command items from patches on the frontend. An ordinary perform goes to a shared
 * RdCmdItemHandler backed by frontend model support. When the patch comes from a
 * FrontendUndoRequest, start and finish markers instead toggle the foreign command processor's
 * undoDisabled flag on perform and reverse the toggle on rollback. Rollback outside an undo
 * request, and merge, redo and soft operations, do nothing.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.command.impl.ForeignCommandProcessor
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdCmdItemVersion
import com.jetbrains.rd.ide.model.RdPatchCmdFinish
import com.jetbrains.rd.ide.model.RdPatchCmdStart
import com.jetbrains.rd.platform.codeWithMe.undo.RdCmdItemHandler
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler
import com.jetbrains.rdclient.requests.PatchItemOperationType

class FrontendCmdHandler : FrontendRdPatchItemHandler<RdCmdItemVersion, RdCmdItem>{

    companion object {
        private val LOG = logger<FrontendCmdHandler>()
    }
    /**
     * One handler per instance, resolving files and editors through FrontendCmdModelSupport.
     */
    private val handler = RdCmdItemHandler(FrontendCmdModelSupport())

    override fun apply(item: RdCmdItem, context: FrontendRdPatchHandlerContext) {
        when (context.operation) {
            is PatchItemOperationType.Perform -> if (isUndoRebase(context)) {
                handleUndoRebase(item, false)
            } else {
                performItem(item, context)
            }
            is PatchItemOperationType.Rollback -> if (isUndoRebase(context)) {
                handleUndoRebase(item, true)
            }
            is PatchItemOperationType.Merge,
            is PatchItemOperationType.Redo,
            is PatchItemOperationType.SoftPerform,
            is PatchItemOperationType.SoftRedo,
            is PatchItemOperationType.SoftRollback -> {}
        }
    }

    private fun performItem(item: RdCmdItem, context: FrontendRdPatchHandlerContext) {
        try {
            handler.perform(item)
        } catch (e: RuntimeException) {
            // Logs the failing item together with every change in its patch for context, then
            // rethrows so the caller still sees the failure.
            LOG.error("""error during cmd item performing: $item
the whole patch:
${context.patch.changes.joinToString("\n")}""", e)
            throw e
        }
    }

    /**
     * A patch counts as an undo rebase only when its request is a FrontendUndoRequest.
     */
    private fun isUndoRebase(context: FrontendRdPatchHandlerContext) = context.request is FrontendUndoRequest

    private fun handleUndoRebase(item: RdCmdItem, isRollback: Boolean) {
        // On perform, a start marker sets undoDisabled to true and a finish marker sets it to
        // false. Rollback inverts both, so rolling back a finish disables undo again and rolling
        // back a start enables it. Any other descriptor leaves the flag unchanged.
        when (item.descriptor) {
            is RdPatchCmdStart -> ForeignCommandProcessor.getInstance().undoDisabled = !isRollback
            is RdPatchCmdFinish -> ForeignCommandProcessor.getInstance().undoDisabled = isRollback
        }
    }

}
