/*
 * Delivers a focus request from a patch to the synchronizer of the target editor. The postponed
 * synchronizer registered for the editor id is used when present; otherwise the live editor's
 * synchronizer for the session is used. If no editor exists for the id, the request is dropped
 * with an info log, whatever the operation type.
 */
package com.jetbrains.rdclient.editors.patchItemHandlers

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdRequestFocusRequest
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.editors.deferred.postponedSynchronizer
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler

class FrontendFocusRequestHandler : FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RdRequestFocusRequest> {
  override fun perform(item: RdRequestFocusRequest, context: FrontendRdPatchHandlerContext) {
    val synchronizer = item.editorId.postponedSynchronizer ?: run {
      val editor = item.editorId.toEditorOrNull()
      if (editor == null) {
        logger.info("Scrolling request can not be applied for editor id ${item.editorId} with operation type ${context.operation}: editor not found")
        return
      }
      // Once the editor is found, its synchronizer for this session is required; the non-null
      // assertion throws if it is absent.
      editor.getEditorSynchronizer(context.session)!!
    }

    if (logger.isTraceEnabled)
      logger.trace("Applying scrolling request step: ${item.editorId} with operation type ${context.operation}")
    synchronizer.receiveFocusRequestFromModel(item.descriptor)
  }

  companion object {
    private val logger = Logger.getInstance(FrontendScrollingRequestHandler::class.java)
  }
}
