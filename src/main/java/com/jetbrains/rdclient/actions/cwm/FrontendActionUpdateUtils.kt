/*
 * Builds the asynchronous action update requests sent to the backend, either from an
 * `AnActionEvent` or from its place, data context, UI kind and factory id. It also offers small
 * extension properties that read ids back from data contexts, requests, presentations and
 * presentation factories. The event overload only unpacks the event. The explicit overload
 * captures a timestamp model set from the context, normalizes the place and converts the UI kind
 * into its model.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionToolbarPresentationFactory
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.util.Key
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.ide.model.ActionUiKindModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.ControlTimestampModel
import com.jetbrains.rd.ide.model.PopupKindModel
import com.jetbrains.rd.ide.model.ToolbarKindModel
import com.jetbrains.rdclient.actions.normalizeActionPlace

/**
 * Private key, so `updateId` can only be read and written through the extension property below,
 * which goes through `DataManager`.
 */
private val updateIdKey: Key<Int> = Key.create("rdclient.cwm.FrontendActionUpdateUtils.updateId")
var DataContext.updateId: Int?
  get() = DataManager.getInstance().loadFromDataContext(this, updateIdKey)
  set(value) = DataManager.getInstance().saveInDataContext(this, updateIdKey, value)

/**
 * Delegates to the explicit overload, taking the factory id from the event's presentation client
 * property.
 */
fun createActionUpdateRequest(backendActionId: String, actionEvent: AnActionEvent): AsyncActionUpdateRequest = createActionUpdateRequest(
  backendActionId,
  actionEvent.place,
  actionEvent.dataContext,
  actionEvent.uiKind,
  actionEvent.presentation.factoryId,
)

fun createActionUpdateRequest(backendActionId: String, place: String, context: DataContext, uiKind: ActionUiKind, factoryId: Int?): AsyncActionUpdateRequest {
  val timestampSet = ActionTimestampModelProvider.createTimestampModelSet("", context, true)

  // Toolbars keep their orientation, and popups keep their main-menu and search flags. Every other
  // UI kind becomes a bare `ActionUiKindModel`.
  return AsyncActionUpdateRequest(backendActionId, timestampSet, normalizeActionPlace(place), when (uiKind) {
    is ActionUiKind.Toolbar -> ToolbarKindModel(uiKind.isHorizontal)
    is ActionUiKind.Popup -> PopupKindModel(uiKind.isMainMenu, uiKind.isSearchPopup)
    else -> ActionUiKindModel()
  }, factoryId)
}

/**
 * Non-control timestamp models are skipped. The first control model with a non-null `controlId`
 * wins, and the result is null if there is none.
 */
val AsyncActionUpdateRequest.componentId: ComponentId?
  get() = timestampSetModel.models
    .asSequence()
    .map { it as? ControlTimestampModel }
    .firstNotNullOfOrNull { it?.controlId }

/**
 * Null when the presentation carries no `ID_KEY` client property.
 */
val Presentation.factoryId: Int? get() = getClientProperty(ActionToolbarPresentationFactory.ID_KEY)

/**
 * Null for any factory that is not an `ActionToolbarPresentationFactory`.
 */
val PresentationFactory.id: Int? get() = (this as? ActionToolbarPresentationFactory)?.id
