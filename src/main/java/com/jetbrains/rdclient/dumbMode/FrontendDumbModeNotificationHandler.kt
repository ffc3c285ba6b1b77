/*
 * Shows a backend-sent dumb mode notification on the frontend: perform resolves the item's project
 * id to a project and asks that project's DumbService to show the message for the given action id.
 * It does not enter or leave dumb mode itself.
 */
package com.jetbrains.rdclient.dumbMode

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbService
import com.jetbrains.rd.ide.model.RdDumbModeNotification
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler

private val logger = logger<FrontendDumbModeNotificationHandler>()

class FrontendDumbModeNotificationHandler : FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RdDumbModeNotification> {
  override fun perform(item: RdDumbModeNotification, context: FrontendRdPatchHandlerContext) {
    // The context is read only for this trace line.
    logger.trace("Applying dumb mode notification step: ${item.message} with action: ${item.actionId} with operation type ${context.operation}")
    val dumbService = DumbService.getInstance(item.projectId.toProject())
    dumbService.showDumbModeNotificationForAction(item.message, item.actionId)
  }
}
