/*
 * Replays a frontend editor action by id and turns the recorded document changes into a patch for
 * the backend. The mutable timestampSetModel is shared state: doRedo recomputes it from the
 * editor's current data context and checks it against the stored one, doVirtualRedo soft-updates
 * it, and createModel sends a filtered copy. Both redo paths merge the new set with the previous
 * one through preserveFragileTimestamps. The action itself runs only in doRedo; doVirtualRedo
 * leaves patch production to the base class.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.assertClientIdConsistency
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rdclient.actions.cwm.FrontendActionTimestampValidator
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdaterDelegate
import com.jetbrains.rdclient.diagnostics.ActionRequestFusData
import com.jetbrains.rdclient.diagnostics.ActionRequestFusDataProvider
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.patches.recordChanges
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import com.jetbrains.rdclient.services.AppLevelIdeBackend

/**
 * Receives the context-mismatch error and the trace details written during redo.
 */
private val LOG = Logger.getInstance(FrontendCallEditorActionRequest::class.java)

/**
 * Request that runs a frontend editor action by its id and sends the resulting patch to the backend.
 **/
internal open class FrontendCallEditorActionRequest
(patch: RdPatch,
 override val editorId: TextControlId,
 val frontendActionId: String,
 session: ClientAppSession,
 resetUndoHistoryToken: ResetUndoHistoryToken?,
 override val info: EditorActionCommandInfo?,
 initialTimestampSet: ActionTimestampSetModel,
 override val actionFusData: ActionRequestFusData)
    : FrontendAsyncRequestWithImmediateResult(session, patch, resetUndoHistoryToken),
      FrontendEditorActionRequest, ActionRequestFusDataProvider {
  // Only this class reassigns it: each redo or virtual redo replaces it before the backend model
  // is built from it.
  var timestampSetModel: ActionTimestampSetModel = initialTimestampSet
    private set

  // Always permits batching for this request type.
  override fun isBatchingAllowed(): Boolean = true

  override fun doRedo(rebaseSession: FrontendRebaseSession): RdPatch {
    // If the editor id no longer resolves to an EditorImpl, nothing runs and an empty patch is
    // returned; otherwise that editor's data context drives both the timestamp check and the
    // action.
    return (editorId.toEditorOrNull() as? EditorImpl ?: return FrontendAsyncRequest.emptyPatch).dataContext.let { context ->
      val actualTimestampSetModel = ActionTimestampModelProvider.createTimestampModelSet(frontendActionId, context, false)

      // The context at redo time may differ from the one the action was originally captured with
      if(!FrontendActionTimestampValidator.validateActualTimestampSetModel(frontendActionId, timestampSetModel, actualTimestampSetModel)) {
        // A mismatch is only logged; the action is still replayed below.
        LOG.error("Context changed. `$frontendActionId` might produce incorrect results")
        // Both full sets are printed only at trace level, and the lambda builds the text only when
        // tracing is on.
        LOG.trace { "Old context: $timestampSetModel, new context: $actualTimestampSetModel" }
      }

      // The stored set is replaced by the fresh one, with the previous set passed in so its
      // fragile timestamps can be carried over.
      timestampSetModel = ActionTimestampModelProvider.preserveFragileTimestamps(actualTimestampSetModel, timestampSetModel)

      // The patch built from the changes recorded in this block is this method's return value.
      session.engine.recordChanges("Redoing call editor action $frontendActionId") {
        // Exceptions from looking up or performing the action are logged instead of propagated.
        fileLogger().runAndLogException {
          change {
            val action = ActionManager.getInstance().getAction(frontendActionId)
            // An unknown id throws here, which runAndLogException then logs.
            checkNotNull(action) { "Not found action id: $frontendActionId" }
            // The event has no input event and is tagged as a keyboard shortcut, using the
            // editor's data context.
            val event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.KEYBOARD_SHORTCUT, context)
            ActionUtil.performAction(action, event)
          }
        }
      }
    }

  }

  override fun doVirtualRedo(rebaseSession: FrontendRebaseSession): RdPatch {
    // Same editor lookup as doRedo; without an EditorImpl the base virtual redo is skipped.
    return (editorId.toEditorOrNull() as? EditorImpl ?: return FrontendAsyncRequest.emptyPatch).dataContext.let { context ->
      val newTimestampSetModel = FrontendActionTimestampSoftUpdaterDelegate.softUpdate(frontendActionId, context, timestampSetModel)

      // Same merge as doRedo, but from a soft-updated set and with no validation step.
      timestampSetModel = ActionTimestampModelProvider.preserveFragileTimestamps(newTimestampSetModel, timestampSetModel)

      // Only the timestamps change here; the base class produces the patch.
      super.doVirtualRedo(rebaseSession)
    }
  }

  override fun createModel(): RdRequest {
    // Transient timestamps are left out of what is sent; the field itself is not reassigned.
    val timestampSetModel = ActionTimestampModelProvider.filterOutTransientTimestamps(this.timestampSetModel)
    // The backend model carries the backend's action id, mapped from the frontend one.
    val backendActionId = AppLevelIdeBackend.instance.getBackendActionId(frontendActionId)
    return RdCallEditorActionRequest(backendActionId, editorId, patch, timestampSetModel)
  }

  // Also used as the label for the client id assertion below.
  override fun debugDescription(): String = "Call editor action=$frontendActionId Patch: ${patch.printToString()}"

  override fun assertClientId() {
    // Checks the current client id against the one stored in the editor id, labelling failures
    // with this description and the document id.
    ClientId(editorId.clientId).assertClientIdConsistency("${debugDescription()}::${editorId.documentId}")
  }
}
