/*
 * Forwards a scrolling request carried by a patch to the synchronizer of the target editor. The
 * synchronizer is looked up first in the application-wide registry of postponed synchronizers by
 * editor id, then on the live editor for the session. When neither yields one, the request is
 * logged at info level and dropped. Otherwise it is applied the same way for every operation type.
 */
package com.jetbrains.rdclient.editors.patchItemHandlers

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdScrollingRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.editors.deferred.FrontendPostponedSynchronizersRegistry
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler

class FrontendScrollingRequestHandler : FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RdScrollingRequest> {
  override fun perform(item: RdScrollingRequest, context: FrontendRdPatchHandlerContext) {
    val synchronizer = getSynchronizer(item.editorId, context.session)
    if (synchronizer == null) {
      logger.info("Scrolling request can not be applied for editor id ${item.editorId} with operation type ${context.operation}: synchronizer not found")
      return
    }

    // The level check avoids building the trace message string when tracing is off.
    if (logger.isTraceEnabled)
      logger.trace("Applying scrolling request step: ${item.editorId} with operation type ${context.operation}")
    synchronizer.receiveScrollingRequest(item.info)
  }

  /**
   * Returns null both when no editor exists for the id and when the editor has no synchronizer for
   * this session.
   */
  private fun getSynchronizer(editorId: TextControlId, session: ClientAppSession): EditorSynchronizer? {
    // The registry is consulted first, so a postponed synchronizer takes precedence over one on a
    // live editor with the same id.
    return application.service<FrontendPostponedSynchronizersRegistry>().get(editorId) ?: run {
      val editor = editorId.toEditorOrNull()
      if (editor != null) editor.getEditorSynchronizer(session) else null
    }
  }

  companion object {
    private val logger = Logger.getInstance(FrontendScrollingRequestHandler::class.java)
  }
}
