/*
 * Narrows the generic handler so that implementors write only perform. apply switches on the
 * context's operation, sends Perform to perform, and handles the two soft operations without
 * calling it. Any other operation, and any call to validate or update, is logged as an error
 * rather than handled, so apply is the only entry point here that does real work.
 */
package com.jetbrains.rdclient.engine.handlers

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.requests.PatchItemOperationType

/**
 * A version of [FrontendRdPatchItemHandler] that supports only the perform operation.
 * Soft redo pushes the item into an accumulating session of the patch engine; soft perform does nothing.
 */
interface FrontendRdPatchItemPerformOnlyHandler<TVersion : RdPatchItemVersion, TItem : RdPatchItem>
  : FrontendRdPatchItemHandler<TVersion, TItem> {
  /**
   * Still returns true after logging the error, so a caller that validates anyway goes on to
   * apply.
   */
  override fun validate(version: TVersion, context: FrontendRdPatchHandlerContext): Boolean {
    logger<FrontendRdPatchItemPerformOnlyHandler<TVersion, TItem>>().error("validate is not supported to be called for $this")
    return true
  }

  override fun update(version: TVersion, context: FrontendRdPatchHandlerContext) {
    logger<FrontendRdPatchItemPerformOnlyHandler<TVersion, TItem>>().error("update is not supported to be called for $this")
  }

  override fun apply(item: TItem, context: FrontendRdPatchHandlerContext) = when (val operation = context.operation) {
    is PatchItemOperationType.Perform -> perform(item, context)
    is PatchItemOperationType.SoftPerform -> Unit
    is PatchItemOperationType.SoftRedo -> {
      // The session name is built from the item's runtime class, and use closes the session once
      // its single change has been pushed.
      context.session.engine.openAccumulatingSession(true, "Soft Redo :${item.javaClass.name}", ChangeReason.UNKNOWN).use {
        it.session.changeScope.pushChange(item)
      }
    }
    else -> logger<FrontendRdPatchItemPerformOnlyHandler<TVersion, TItem>>().error("item: $item is not expected to be applied by $operation")
  }

  /**
   * Reached only for Perform operations, and implementors supply the real work here.
   */
  fun perform(item: TItem, context: FrontendRdPatchHandlerContext)
}
