/*
 * Describes an action invocation that is queued on the frontend and later sent to the backend as
 * an RdCallActionRequest. The request carries the timestamp set captured when the action was
 * triggered, and conflictWith reports whether an incoming RdPatch touches any editor or document
 * in that set. During a rebase, undo does nothing. Redo captures timestamps again from the current
 * data context and, if they still validate against the stored set, adopts them while keeping the
 * fragile timestamps from the old set. createModel then strips transient timestamps and maps the
 * frontend action id to a backend id before building the protocol model.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.ide.DataManager
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rdclient.diagnostics.ActionRequestFusData
import com.jetbrains.rdclient.diagnostics.ActionRequestFusDataProvider
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import com.jetbrains.rdclient.services.RdActionsSupport
import java.awt.Component
import java.lang.ref.WeakReference

open class FrontendCallActionRequest(
  initialTimestampSet: ActionTimestampSetModel,
  val frontendActionId: String,
  val actionPlace: String,
  val presentationModel: PresentationModel,
  val inputEventDataModel: InputEventDataModel?,
  protected val isInsideCommand: Boolean,
  project: Project?,
  contextComponent: Component?,
  inputEventComponent: Component?,
  override val actionFusData: ActionRequestFusData
) : FrontendAsyncRequest(), ActionRequestFusDataProvider {

  /**
   * The project and components are held through weak references, so a pending request does not
   * keep them reachable; the getters below return null once they have been collected.
   */
  private val projectRef: WeakReference<Project>? = project?.let { WeakReference(it) }

  private val contextComponentRef: WeakReference<Component>? = contextComponent?.let { WeakReference(it) }

  private val inputEventComponentRef: WeakReference<Component>? = inputEventComponent?.let { WeakReference(it) }

  fun getProject(): Project? = projectRef?.get()

  fun getContextComponent(): Component? = contextComponentRef?.get()

  fun getInputEventComponent(): Component? = inputEventComponentRef?.get()

  var timestampSetModel: ActionTimestampSetModel = initialTimestampSet
    private set

  /**
   * For example, if the set holds editor E of document D and the patch updates D, the id sets
   * intersect and the request conflicts.
   */
  override fun conflictWith(other: RdPatch): Boolean {
    return timestampSetModel.patchItemIds().intersect(other.patchItemIds()).isNotEmpty()
  }

  override fun undo(rebaseSession: FrontendRebaseSession) {
    // Nothing to do here
  }

  override fun redo(rebaseSession: FrontendRebaseSession) {
    val context = DataManager.getInstance().dataContext
    val actualSetModel = ActionTimestampModelProvider
      .createTimestampModelSet(frontendActionId, context, false)

    val contextIsValid = FrontendActionTimestampValidator
      .validateActualTimestampSetModel(frontendActionId, timestampSetModel, actualSetModel)

    // When the check fails, the old timestamp set is left in place.
    if (!contextIsValid) {
      LOG.debug { "Cannot execute `${frontendActionId}` queued action. Context changed" }
      return
    }

    // Preserve fragile timestamps from the previous timestampSetModel
    timestampSetModel =
      ActionTimestampModelProvider.preserveFragileTimestamps(newSetModel = actualSetModel, oldSetModel = timestampSetModel)
  }

  override fun createModel(): RdRequest {
    val filteredTimestampSetModel = ActionTimestampModelProvider.filterOutTransientTimestamps(timestampSetModel)
    val backendActionId = RdActionsSupport.instance.getBackendActionId(frontendActionId)

    return RdCallActionRequest(filteredTimestampSetModel, backendActionId, actionPlace, presentationModel,
                               inputEventDataModel?.protocolModel, isInsideCommand, commandName = null)
  }

  override fun debugDescription(): String {
    return "Call action=$frontendActionId"
  }
}
