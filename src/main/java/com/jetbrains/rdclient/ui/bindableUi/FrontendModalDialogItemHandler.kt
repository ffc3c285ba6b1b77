/*
 * Handles a modal dialog step from a patch by opening the dialog it names and resubmitting the
 * pending request. perform returns early with a log message if the control id is not a
 * DialogComponentId or the context has no request. Otherwise it asks the session's
 * FrontendDialogHost to show the dialog and passes a callback that marks the request PENDING and
 * submits it through the session's async executor.
 */
package com.jetbrains.rdclient.ui.bindableUi

import com.intellij.openapi.components.service
import com.jetbrains.ide.model.uiautomation.DialogComponentId
import com.jetbrains.rd.ide.model.RdModalDialogStep
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.RequestStatus

class FrontendModalDialogItemHandler : FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RdModalDialogStep> {
  override fun perform(item: RdModalDialogStep, context: FrontendRdPatchHandlerContext) {
    if (logger.isTraceEnabled)
      logger.trace("Applying modal dialog step: ${item.controlId} with operation type ${context.operation}")

    if (item.controlId !is DialogComponentId) {
      logger.warn("Cannot apply modal dialog step: ${item.controlId} - it is not a dialog component")
      return
    }

    val request = context.request ?: run {
      if (logger.isTraceEnabled)
        logger.trace("Cannot apply modal dialog step: ${item.controlId} - request is null")

      return
    }

    val dialogId = (item.controlId as DialogComponentId).id
    // The dialog gets a nested lifetime, so it ends when the session's lifetime ends.
    context.session.service<FrontendDialogHost>().showDialog(dialogId, context.session.lifetime.createNested()) {
      if (logger.isTraceEnabled)
        logger.trace("Showing dialog: $dialogId with operation type ${context.operation}")

      // The status is set before submitting, so the executor receives the request already marked
      // PENDING.
      request.status = RequestStatus.PENDING
      FrontendAsyncRequestExecutor.getInstance(context.session).submitRequest(request)
    }
  }
}
