/*
 * Is a variant of the call action request whose createModel builds an
 * RdCallActionUpdateAndFallback instead of an RdCallActionRequest; timestamps, rebase handling and
 * conflict checks are inherited unchanged.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.RdCallActionUpdateAndFallback
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rdclient.diagnostics.ActionRequestFusData
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import java.awt.Component

/// Call action request sent as [RdCallActionUpdateAndFallback]
class FrontendCallActionRequestWithFallback(
  initialTimestampSet: ActionTimestampSetModel,
  frontendActionId: String,
  actionPlace: String,
  presentationModel: PresentationModel,
  inputEventModel: InputEventDataModel?,
  isInsideCommand: Boolean,
  project: Project?,
  contextComponent: Component?,
  inputEventComponent: Component?,
  actionFusData: ActionRequestFusData
) : FrontendCallActionRequest(
  initialTimestampSet,
  frontendActionId,
  actionPlace,
  presentationModel,
  inputEventModel,
  isInsideCommand,
  project,
  contextComponent,
  inputEventComponent,
  actionFusData
) {
  /**
   * This differs from the parent in two ways: the backend id comes from AppLevelIdeBackend rather
   * than RdActionsSupport, and the frontend action id is sent alongside the backend id. Transient
   * timestamps are still filtered out first, and commandName stays null.
   */
  override fun createModel(): RdRequest {
    val filteredTimestampSetModel = ActionTimestampModelProvider.filterOutTransientTimestamps(timestampSetModel)
    val backendActionId = AppLevelIdeBackend.instance.getBackendActionId(frontendActionId)

    return RdCallActionUpdateAndFallback(
      frontendActionId,
      filteredTimestampSetModel,
      backendActionId,
      actionPlace,
      presentationModel,
      inputEventDataModel?.protocolModel,
      isInsideCommand,
      commandName = null
    )
  }
}
