/*
 * Re-applies an editor's initial caret and selection snapshot only when a patch is rolled back. On
 * Rollback the snapshot is handed to the editor's synchronizer for the session. Every other
 * operation type, including soft rollback and merge, ignores the item.
 */
package com.jetbrains.rdclient.editors.patchItemHandlers

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.RdInitialCaretStateSnapshot
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.editors.toEditor
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler
import com.jetbrains.rdclient.requests.PatchItemOperationType

private val logger = logger<FrontendInitialCaretStateHintHandler>()

class FrontendInitialCaretStateHintHandler : FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RdInitialCaretStateSnapshot> {
  override fun perform(item: RdInitialCaretStateSnapshot, context: FrontendRdPatchHandlerContext) {
    if (logger.isTraceEnabled)
      logger.trace("Applying initial caret state hint step: ${item.editorId} with operation type ${context.operation}")
    when (context.operation) {
      is PatchItemOperationType.Rollback -> {
        val synchronizer = item.editorId.toEditor().getEditorSynchronizer(context.session)
        // Unlike the other handlers, a missing synchronizer here is not skipped; it fails with an
        // IllegalStateException carrying this message.
        checkNotNull(synchronizer) { "editor synchronizer is null" }
        synchronizer.receiveSelection(item)
      }
      else -> {}
    }
  }
}
