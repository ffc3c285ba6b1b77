/*
 * Turns a backend patch step into a local action run. The action is looked up by id, the target
 * control is found by id in the session, and the input event recorded in the request is rebuilt
 * against that control. Inside context.launch, a data context is assembled through
 * FrontendActionsDataContextProvider and the action is updated. The action is then performed only
 * if its presentation comes out enabled.
 */
package com.jetbrains.rdclient.actions.patchHandlers

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdLocalActionStep
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rdclient.actions.cwm.FrontendCallActionRequest
import com.jetbrains.rdclient.actions.cwm.InputEventDataModel
import com.jetbrains.rdclient.actions.cwm.KeyEventDataModel
import com.jetbrains.rdclient.actions.cwm.MouseEventDataModel
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler

import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent

private val logger = Logger.getInstance(FrontendLocalActionItemHandler::class.java)

/**
 * Rebuilds an AWT event from the recorded model with component as its source, reusing id,
 * timestamp, modifiers and, for mouse events, the same x and y. Any other model type yields null,
 * and the action then runs with no input event.
 */
fun InputEventDataModel.copy(component: Component): InputEvent? {
  return when (this) {
    is KeyEventDataModel -> KeyEvent(component, id, `when`, modifiersEx, keyCode, keyChar, keyLocation)
    is MouseEventDataModel -> MouseEvent(component, id, `when`, modifiersEx, x, y, clickCount, popupTrigger, button)
    else -> null
  }
}

/**
 * Runs a frontend action that the backend asks for in a patch: at the control the step names,
 * with the input event of the request that led to the patch, when there is one.
 */
class FrontendLocalActionItemHandler : FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RdLocalActionStep> {
  override fun perform(item: RdLocalActionStep, context: FrontendRdPatchHandlerContext) {
    // The lookup comes before the control check, so an unknown action id throws even when the
    // control is also missing.
    val action = FrontendLocalActionItemHandlerActionProvider.getInstance().findById(item.actionId)
    // A missing control is logged as a warning and the step is dropped.
    val component = ComponentIdProviders.tryGetComponentById(item.controlId, context.session) ?: run {
      logger.warn("No component ${item.controlId} to run ${item.actionId} at")
      return
    }
    val request = context.request as? FrontendCallActionRequest
    val inputEvent = request?.inputEventDataModel?.copy(component)

    context.launch {
      // The timestamp set is passed on to providers; it is null when the request is not a
      // FrontendCallActionRequest.
      val dataContext = FrontendActionsDataContextProvider.getDataContext(context.session, item.actionId, component, request?.timestampSetModel)
      val event = AnActionEvent.createFromAnAction(action, inputEvent, item.actionPlace, dataContext)
      // update has to run first, because the enabled check reads the presentation that update sets
      // on this same event.
      action.update(event)
      if (event.presentation.isEnabled) {
        ActionUtil.performAction(action, event)
      }
      else if (logger.isTraceEnabled) {
        logger.trace("Local action ${item.actionId} is not enabled at ${item.controlId}")
      }
    }
  }
}
