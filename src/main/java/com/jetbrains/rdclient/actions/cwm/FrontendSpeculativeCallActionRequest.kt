/*
 * Represents an action invocation that runs on the frontend with an immediate result and is also
 * sent to the backend as an RdCallActionRequest. It keeps the timestamp set captured for the
 * action and rewrites it each time the request is rebased. doRedo recomputes and validates the set
 * before running the action again, while doVirtualRedo only soft-updates the set. createModel
 * reads the latest set, so the request that is sent reflects the most recent rebase.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.InputEventModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdaterDelegate
import com.jetbrains.rdclient.diagnostics.ActionRequestFusData
import com.jetbrains.rdclient.diagnostics.ActionRequestFusDataProvider
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.patches.recordChanges
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import java.awt.Component
import java.lang.ref.WeakReference

class FrontendSpeculativeCallActionRequest(
  initialTimestampSet: ActionTimestampSetModel,
  val frontendActionId: String,
  private val frontendAction: AnAction, // used only for redo
  private val actionPlace: String,
  private val presentationModel: PresentationModel,
  private val inputEventModel: InputEventModel?,
  private val isInsideCommand: Boolean,
  patch: RdPatch,
  session: ClientAppSession,
  resetUndoHistoryToken: ResetUndoHistoryToken?,
  val weakComponent: WeakReference<Component>,
  override val actionFusData: ActionRequestFusData) : FrontendAsyncRequestWithImmediateResult(session, patch, resetUndoHistoryToken), ActionRequestFusDataProvider {

  /**
   * Both redo paths replace this value; createModel and the validation in doRedo read it.
   */
  private var timestampSetModel: ActionTimestampSetModel = initialTimestampSet

  companion object {
    private val logger = Logger.getInstance(FrontendSpeculativeCallActionRequest::class.java)
  }

  override fun createModel(): RdRequest {
    // Transient timestamps are dropped before sending, and the frontend id is translated to the id
    // the backend knows.
    val filteredTimestampSetModel = ActionTimestampModelProvider.filterOutTransientTimestamps(this.timestampSetModel)
    val backendActionId = AppLevelIdeBackend.instance.getBackendActionId(frontendActionId)
    return RdCallActionRequest(filteredTimestampSetModel,
                               backendActionId,
                               actionPlace,
                               presentationModel,
                               inputEventModel,
                               isInsideCommand,
                               null)
  }

  override fun debugDescription(): String {
    return "Speculative call action " + frontendActionId + " Patch: " + patch.printToString()
  }

  override fun doRedo(rebaseSession: FrontendRebaseSession): RdPatch {
    val component = weakComponent.get()
    // The component is only weakly held; once it is collected, or when it yields no context, the
    // global data context is used.
    val dataContext = if (component != null) {
      DataManager.getInstance().getDataContext(component) ?: DataManager.getInstance().dataContext
    }
    else DataManager.getInstance().dataContext
    val actualSetModel = ActionTimestampModelProvider.createTimestampModelSet(frontendActionId, dataContext, false)
    // Compares the timestamps captured earlier with ones computed now, so the action is not run
    // again against a context that changed in the meantime.
    val validationResult = FrontendActionTimestampValidator.validateActualTimestampSetModel(frontendActionId,
                                                                                            timestampSetModel, actualSetModel)
    if (!validationResult) {
      if (logger.isDebugEnabled) {
        logger.debug("Cannot execute `${frontendActionId}` queued action. Context changed")
      }
      // An empty patch means the rebase replays nothing for this action.
      return FrontendAsyncRequest.emptyPatch
    }
    // The fresh set is kept, but fragile timestamps are carried over from the stored one.
    timestampSetModel = ActionTimestampModelProvider.preserveFragileTimestamps(actualSetModel, timestampSetModel)

    // Changes made while the action runs are recorded into the patch returned to the rebase
    // session.
    return session.engine.recordChanges(description = "Redoing action ${frontendActionId}") {
      // The event gets the place "keyboard shortcut", not the stored actionPlace.
      val e = AnActionEvent.createFromAnAction(frontendAction, null,
                                               "keyboard shortcut",
                                               dataContext)

      ActionUtil.performAction(frontendAction, e)
    }
  }

  override fun doVirtualRedo(rebaseSession: FrontendRebaseSession): RdPatch {
    val component = weakComponent.get()
    val dataContext = if (component != null) {
      DataManager.getInstance().getDataContext(component) ?: DataManager.getInstance().dataContext
    }
    else DataManager.getInstance().dataContext

    // Unlike doRedo, this path does no validation and does not run the action; it only
    // soft-updates the stored set before the base class produces the patch.
    val softUpdatedActualSetModel = FrontendActionTimestampSoftUpdaterDelegate.softUpdate(frontendActionId, dataContext, timestampSetModel)
    timestampSetModel = ActionTimestampModelProvider.preserveFragileTimestamps(softUpdatedActualSetModel, timestampSetModel)
    return super.doVirtualRedo(rebaseSession)
  }
}
