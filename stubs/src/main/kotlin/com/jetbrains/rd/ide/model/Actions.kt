// Stand-in for the protocol models of actions: the backend's action catalogue (actions, groups,
// separators, their presentations and keymap shortcuts), the calls that update, expand and rearrange
// actions, the requests that run an action on the backend, and the steps a backend patch asks the
// frontend to show. Both sides share these objects.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.PolymorphicMarshaller
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.reactive.Signal
import java.io.Serializable

// ---- the catalogue

abstract class ActionRegistrationModel

abstract class ActionModelWithId(val actionId: String) : ActionRegistrationModel()

/** Where an action runs when both sides have it. */
enum class ActionBehaviourSpecificationModel {
  FrontendOnly, FrontendThenBackend, FrontendOtherwiseBackend, BackendOnly, BackendThenFrontend, Duplicated, Disabled
}

/** How an editor action is run: on the frontend, the backend, or first here then there. */
enum class ActionCallStrategyKind { FrontendOnly, FrontendFirst, Backend, BackendWhenAvailableByHint, BackendWithFrontendUpdate }

/** The access an action needs: the owner's, or the levels listed. */
abstract class AccessRequirementsModel
data class ListedAccessRequirementsModel(val levels: List<AccessLevelModel>) : AccessRequirementsModel()
object OwnerAccessRequirementsModel : AccessRequirementsModel()

/** A level of access of one kind (files, run, terminal...), by the names of the two. */
data class AccessLevelModel(val typeName: String, val levelName: String)

open class ActionBaseModel(
  actionId: String,
  val presentation: PresentationModel,
  val keymapShortcutsList: List<KeymapShortcutsModel> = emptyList(),
  val remoteBehaviour: ActionBehaviourSpecificationModel? = null,
  val accessRequirements: AccessRequirementsModel = ListedAccessRequirementsModel(emptyList()),
  val isDumbAware: Boolean = true,
  val isIgnoredByHints: Boolean = false,
  val isDuplicated: Boolean = false,
) : ActionModelWithId(actionId) {
  override fun toString() = "${javaClass.simpleName}($actionId)"
}

class EditorActionModel(
  actionId: String,
  presentation: PresentationModel,
  val callStrategy: ActionCallStrategyKind,
  keymapShortcutsList: List<KeymapShortcutsModel> = emptyList(),
) : ActionBaseModel(actionId, presentation, keymapShortcutsList)

class ToggleActionModel(actionId: String, presentation: PresentationModel) : ActionBaseModel(actionId, presentation)

/** A group; its children come with the responses that expand it. */
class GroupBaseModel(
  actionId: String,
  presentation: PresentationModel,
  keymapShortcutsList: List<KeymapShortcutsModel> = emptyList(),
  accessRequirements: AccessRequirementsModel = ListedAccessRequirementsModel(emptyList()),
) : ActionBaseModel(actionId, presentation, keymapShortcutsList, accessRequirements = accessRequirements)

class SeparatorModel(val text: String?) : ActionRegistrationModel()

/** An action the backend keeps to itself: the frontend's own action of that id stands. */
class ActionStubModel(actionId: String, val debugInfo: String) : ActionModelWithId(actionId)

/** An action registered before, by its id. */
class ActionReferenceModel(actionId: String) : ActionModelWithId(actionId)

data class GroupIdAndChildrenModel(val id: String, val children: List<ActionRegistrationModel>)

data class PresentationModel(
  val text: String?,
  val description: String? = null,
  val enabled: Boolean = true,
  val visible: Boolean = true,
  val clientProperties: List<ClientPropertyModel>? = null,
)

data class ClientPropertyModel(val name: String, val value: String?)

data class IdAndPresentationModel(val id: String, val presentation: PresentationModel)

// ---- shortcuts

abstract class ShortcutModel : Serializable {
  companion object : PolymorphicMarshaller<ShortcutModel>()
}

data class KeyStrokeModel(val keyCode: Int, val keyChar: Char, val modifiers: Int, val onKeyRelease: Boolean) : Serializable

data class KeyboardShortcutModel(val firstKeyStroke: KeyStrokeModel, val secondKeyStroke: KeyStrokeModel?) : ShortcutModel()

data class MouseShortcutModel(val button: Int, val modifiers: Int, val clickCount: Int) : ShortcutModel()

data class PressureShortcutModel(val stage: Int) : ShortcutModel()

enum class KeyboardGestureActionModifierType { DOUBLE_CLICK, HOLD }

data class KeyboardModifierGestureShortcutModel(val type: KeyboardGestureActionModifierType, val stroke: KeyStrokeModel) : ShortcutModel()

data class KeymapShortcutsModel(val keymapName: String, val shortcuts: List<ShortcutModel>)

// ---- update, expansion and rearrangement

open class ActionUiKindModel
class ToolbarKindModel(val isHorizontal: Boolean) : ActionUiKindModel()
class PopupKindModel(val isMainMenu: Boolean, val isSearchPopup: Boolean) : ActionUiKindModel()

/** Asks for the presentation of an action (or of the actions a composite id names), and the children of groups. */
data class AsyncActionUpdateRequest(
  val actionId: String,
  val timestampSetModel: ActionTimestampSetModel,
  val place: String,
  val uiKind: ActionUiKindModel,
  val factoryId: Int?,
)

data class AsyncActionGroupExpandResponse(
  val presentations: List<IdAndPresentationModel>,
  val children: List<GroupIdAndChildrenModel>,
  val inlineActions: List<GroupIdAndChildrenModel>,
)

/** Asks which of the actions bound to one input event the backend would choose. */
data class AsyncActionRearrangeRequest(val place: String, val timestampSetModel: ActionTimestampSetModel, val actionIds: List<String>)

data class ActionComponentRequest(val actionId: String, val place: String, val factoryId: Int, val projectId: RdProjectId?)

/** Frontend actions added and dropped since the last sync. */
data class ActionRegistrationUpdate(val added: List<String>, val removed: List<String>)

class AsyncActionsModel {
  /** Backend to frontend: actions to register. */
  val registerActions = Signal<List<ActionRegistrationModel>>()

  /** Frontend to backend: the frontend's dynamic actions. */
  val syncRegisteredActions = Signal<ActionRegistrationUpdate>()

  val update = RdCall<AsyncActionUpdateRequest, AsyncActionGroupExpandResponse?>()
  val rearrange = RdCall<AsyncActionRearrangeRequest, AsyncActionGroupExpandResponse?>()
  val getComponent = RdCall<ActionComponentRequest, BeControl?>()
}

val IProtocol.asyncActionsModel: AsyncActionsModel
  get() = getOrCreateExtension(AsyncActionsModel::class, ::AsyncActionsModel)

// ---- input events

abstract class InputEventModel(val id: Int, val modifiers: Int)

/** A mouse event, with the bounds of its component and window (-1 each when not sent) and its component's id. */
open class MouseEventModel(
  id: Int,
  modifiers: Int,
  val x: Int,
  val y: Int,
  val clickCount: Int,
  val button: Int,
  val componentRect: ComponentRect,
  val windowRect: ComponentRect,
  val componentId: Int?,
) : InputEventModel(id, modifiers)

data class ComponentRect(val x: Int, val y: Int, val width: Int, val height: Int)

/** A mouse event at a point of the screen, with the bounds of its component and window there. */
class ScreenPointMouseEvent(
  id: Int,
  modifiers: Int,
  x: Int,
  y: Int,
  clickCount: Int,
  button: Int,
  componentRect: ComponentRect,
  windowRect: ComponentRect,
  componentId: Int?,
) : MouseEventModel(id, modifiers, x, y, clickCount, button, componentRect, windowRect, componentId)

// ---- running actions on the backend

/** Runs the backend's action in the context the timestamps describe. */
data class RdCallActionRequest(
  val timestampSetModel: ActionTimestampSetModel,
  val actionId: String,
  val place: String,
  val presentation: PresentationModel,
  val inputEvent: InputEventModel?,
  val isInsideCommand: Boolean,
  val commandName: String?,
) : RdRequest

/** Updates the backend's action first; when it is not enabled there, the frontend's action of [frontendActionId] runs. */
data class RdCallActionUpdateAndFallback(
  val frontendActionId: String,
  val timestampSetModel: ActionTimestampSetModel,
  val actionId: String,
  val place: String,
  val presentation: PresentationModel,
  val inputEvent: InputEventModel?,
  val isInsideCommand: Boolean,
  val commandName: String?,
) : RdRequest

/** An undo or redo the frontend did, as a patch. */
data class UndoRdApplyPatchRequest(val patch: RdPatch) : RdRequest

// ---- steps of backend patches

/** Shows the group as a popup menu at the control. */
data class RdActionGroupStep(val actionModel: ActionRegistrationModel, val controlId: ComponentId, val actionPlace: String) : RdPatchItem

/** Runs the frontend's own action of the id at the control, as if the user did. */
data class RdLocalActionStep(val actionId: String, val controlId: ComponentId, val actionPlace: String) : RdPatchItem
