/*
 * Passes a corrupted-undo flag from stack size items to the undo request that carries the patch.
 */
package com.jetbrains.thinclient.undo

import com.intellij.platform.undo.split.isUndoCorrupted
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdStackSizeItem
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler

internal class FrontendStackSizeHandler : FrontendRdPatchItemHandler<RdPatchItemVersion, RdStackSizeItem> {
    override fun apply(item: RdStackSizeItem, context: FrontendRdPatchHandlerContext) {
        if (item.isUndoCorrupted) {
            (context.request as? FrontendUndoRequest)?.markUndoCorrupted()
        }
    }
}
