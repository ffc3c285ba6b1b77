// Stand-in for the backend's actions: it publishes the action catalogue the console gives it (each
// action an editor action with its call strategy), answers the frontend's updates with the
// presentations of its actions and the children of its groups, records each action request it
// receives (the action, the place and the document and caret its timestamps name), and asks the
// frontend to show one of its groups as a popup or to run one of the frontend's own actions at a
// control, as a step of a patch. A request to run the backend action or else the frontend's own is
// answered with that step when the backend's action is not enabled.
package standin

import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.actions.fromCompositeActionId
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.ControlTimestampModel
import com.jetbrains.rd.ide.model.EditorActionModel
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.GroupBaseModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import com.jetbrains.rd.ide.model.IdAndPresentationModel
import com.jetbrains.rd.ide.model.KeymapShortcutsModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.RdActionGroupStep
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rd.ide.model.RdCallActionUpdateAndFallback
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdLocalActionStep
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.ShortcutModel
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BackendActions(private val protocol: IProtocol, private val engine: BackendEngine, private val documentName: (RdDocumentId) -> String) {
  private val model get() = protocol.asyncActionsModel

  /** The actions of the catalogue, by backend action id, in the order given. */
  private val actions: MutableMap<String, ActionBaseModel> = java.util.Collections.synchronizedMap(LinkedHashMap())

  /** The groups of the catalogue and the ids of their children. */
  private val groups = ConcurrentHashMap<String, List<String>>()

  /** An action request as the backend received it: the caret is the offset of the first caret of the editor named. */
  data class ReceivedAction(val actionId: String, val place: String, val document: String?, val caretOffset: Int?) {
    override fun toString() = "$actionId at $place" + (document?.let { " in $it, caret at $caretOffset" } ?: "")
  }

  val received: MutableList<ReceivedAction> = CopyOnWriteArrayList()

  fun start() {
    model.update.set { request -> answerUpdate(request.actionId, request.timestampSetModel) }
    engine.serve(RdCallActionRequest::class.java) { id, request ->
      record(request.actionId, request.place, request.timestampSetModel)
      RdSuccessResponse(id, null)
    }
    engine.serve(RdCallActionUpdateAndFallback::class.java) { id, request ->
      if (isEnabled(request.actionId, request.timestampSetModel)) {
        record(request.actionId, request.place, request.timestampSetModel)
        RdSuccessResponse(id, null)
      }
      else {
        // Not enabled here: the frontend's own action runs, at the control the request names.
        val controlId = request.timestampSetModel.models.filterIsInstance<ControlTimestampModel>().firstNotNullOfOrNull { it.controlId }
        if (controlId == null) RdFailureResponse("${request.actionId} is not enabled and names no control to fall back at", id)
        else RdSuccessResponse(id, patchOf(RdLocalActionStep(request.frontendActionId, controlId, request.place)))
      }
    }
  }

  /** Adds an editor action to the catalogue and publishes it to the frontend, with the shortcuts given per keymap. */
  fun publish(actionId: String, callStrategy: ActionCallStrategyKind, shortcuts: Map<String, List<ShortcutModel>> = emptyMap()) =
    publish(EditorActionModel(actionId, PresentationModel(actionId), callStrategy, shortcuts.map { (keymap, list) -> KeymapShortcutsModel(keymap, list) }))

  /** Adds the action to the catalogue and publishes it to the frontend. */
  fun publish(action: ActionBaseModel) {
    actions[action.actionId] = action
    model.registerActions.fire(listOf(action))
  }

  val publishedIds: List<String> get() = synchronized(actions) { actions.keys.toList() }

  /**
   * The presentations of the actions the (possibly composite) id names, and for a group its
   * children with theirs; ids the catalogue does not know get none.
   */
  private fun answerUpdate(actionId: String, timestamps: ActionTimestampSetModel): AsyncActionGroupExpandResponse {
    val ids = fromCompositeActionId(actionId)
    val children = ids.mapNotNull { id -> groups[id]?.let { childIds -> GroupIdAndChildrenModel(id, childIds.mapNotNull { actions[it] }) } }
    val presentations = (ids + children.flatMap { group -> group.children.map { (it as ActionBaseModel).actionId } }).distinct().mapNotNull { id ->
      if (groups.containsKey(id)) IdAndPresentationModel(id, PresentationModel(id))
      else actions[id]?.let { IdAndPresentationModel(id, it.presentation.copy(enabled = isEnabled(id, timestamps))) }
    }
    return AsyncActionGroupExpandResponse(presentations, children, emptyList())
  }

  /** An action of the catalogue is enabled; an editor action only where the timestamps name an editor. */
  private fun isEnabled(actionId: String, timestamps: ActionTimestampSetModel): Boolean = when (actions[actionId]) {
    null -> false
    is EditorActionModel -> timestamps.models.any { it is EditorTimestampModel }
    else -> true
  }

  private fun record(actionId: String, place: String, timestamps: ActionTimestampSetModel) {
    val editor = timestamps.models.filterIsInstance<EditorTimestampModel>().firstOrNull()
    received.add(ReceivedAction(actionId, place, editor?.editorId?.documentId?.let(documentName), editor?.carets?.firstOrNull()?.offset?.offset))
    performers[actionId]?.invoke(editor)
  }

  private val performers = ConcurrentHashMap<String, (EditorTimestampModel?) -> Unit>()

  /** What the backend does when it runs its action: the handler gets the editor (and carets) the request names. */
  fun perform(actionId: String, handler: (EditorTimestampModel?) -> Unit) {
    performers[actionId] = handler
  }

  /** Adds a group of actions of the catalogue; the frontend gets its children when it expands it. */
  fun publishGroup(groupId: String, childIds: List<String>) {
    groups[groupId] = childIds
  }

  /** Adds a group of actions of the catalogue and asks the frontend to show it as a popup menu at the control. */
  fun showActionGroup(groupId: String, childIds: List<String>, controlId: ComponentId, place: String) {
    publishGroup(groupId, childIds)
    sendStep(RdActionGroupStep(GroupBaseModel(groupId, PresentationModel(groupId)), controlId, place))
  }

  /** Asks the frontend to run its own action at the control, as a step of a backend patch. */
  fun runFrontendAction(actionId: String, controlId: ComponentId, place: String) =
    sendStep(RdLocalActionStep(actionId, controlId, place))

  private fun sendStep(step: RdPatchItem) {
    protocol.documentsOperationModel.requestResponseModel.backendPatches.fire(RdPatchWithMetadata(patchOf(step)))
  }

  private fun patchOf(step: RdPatchItem) = RdPatch(listOf(step), emptyList(), emptyList(), emptyList())
}
