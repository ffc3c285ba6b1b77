/*
 * Describes an editor action whose patch was applied locally, so only a call record is built for
 * it. createModel maps the frontend action id to the backend action id and sends it with the
 * editor id, null as the third argument and the filtered timestamps.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rdclient.diagnostics.ActionRequestFusData
import com.jetbrains.rdclient.diagnostics.ActionRequestFusDataProvider
import com.jetbrains.rdclient.requests.FrontendSimpleRequest
import com.jetbrains.rdclient.services.AppLevelIdeBackend

/**
 * Patch of an action is processed locally.
 */
class PhantomCallEditorActionRequest(val frontendActionId: String, override val editorId: TextControlId, override val info: EditorActionCommandInfo?, private val timestampSetModel: ActionTimestampSetModel,
                                     override val actionFusData: ActionRequestFusData
) : FrontendSimpleRequest(true), FrontendEditorActionRequest, ActionRequestFusDataProvider {

  override fun createModel(): RdRequest {
    // Only the timestamps that survive the transient filter go into the model.
    val timestampModel = ActionTimestampModelProvider.filterOutTransientTimestamps(timestampSetModel)
    // The backend id may differ from frontend ids, so the lookup is done here and not when the
    // request is built.
    return RdCallEditorActionRequest(AppLevelIdeBackend.instance.getBackendActionId(frontendActionId), editorId, null, timestampModel)
  }

  /**
   * Shows both the frontend action id and the editor in readable form.
   */
  override fun debugDescription(): String = "Phantom call editor action=$frontendActionId, editor=${editorId.toDebugString()}"
}
