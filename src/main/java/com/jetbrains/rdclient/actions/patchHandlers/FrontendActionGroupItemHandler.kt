/*
 * Handles a patch step that asks the frontend to show an action group as a popup menu at a named
 * control. perform resolves the group from the step's action model and finds the control by id in
 * the session. It takes the popup location from the mouse event of the originating request, if
 * there is one, then creates and shows the menu inside context.launch. The lookups and the point
 * computation run right away, while menu creation and display are deferred into the launched
 * block.
 */
package com.jetbrains.rdclient.actions.patchHandlers

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.ide.model.InputEventModel
import com.jetbrains.rd.ide.model.MouseEventModel
import com.jetbrains.rd.ide.model.RdActionGroupStep
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.ScreenPointMouseEvent
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rdclient.actions.cwm.FrontendCallActionRequest
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler

import java.awt.Component
import java.awt.Point

private val logger = Logger.getInstance(FrontendActionGroupItemHandler::class.java)

class FrontendActionGroupItemHandler : FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RdActionGroupStep> {
  override fun perform(item: RdActionGroupStep, context: FrontendRdPatchHandlerContext) {
    val action = ActionProvider.getAction(item.actionModel)
    // A non-group action is treated as a protocol error and throws rather than being skipped.
    if (action !is ActionGroup) {
      throw IllegalStateException("Cannot create action group from response")
    }
    // If the control is not found in this session, the step is dropped without logging.
    val component = ComponentIdProviders.tryGetComponentById(item.controlId, context.session) ?: return
    // Only a FrontendCallActionRequest carries an input event; with any other request no point can
    // be derived.
    val inputDataModel = (context.request as? FrontendCallActionRequest)?.inputEventDataModel
    val inputModel = inputDataModel?.protocolModel

    // Without a usable mouse event, the popup anchors at the control's top-left corner, (0, 0).
    val popupPoint = toPoint(inputModel, component) ?: Point(0, 0)
    // The menu is shown on the deepest child at that point, or on the control itself when no child
    // is found.
    val popupComponent = UIUtil.getDeepestComponentAt(component, popupPoint.x, popupPoint.y) ?: component

    // The check stops the message string from being built when tracing is off.
    if (logger.isTraceEnabled) {
      logger.trace("Applying action group step for control: ${item.controlId} with actionModel: ${item.actionModel} with operation type ${context.operation}")
    }
    context.launch {
      if (logger.isTraceEnabled) {
        logger.trace("Showing action group popup for control: ${item.controlId} with actionModel: ${item.actionModel} with operation type ${context.operation}")
      }
      val popupMenu = ActionManager.getInstance().createActionPopupMenu(item.actionPlace, action)
      popupMenu.component.show(popupComponent, popupPoint.x, popupPoint.y)
    }
  }

  private fun toPoint(model: InputEventModel?, component: Component) : Point? {
    // Key events and a missing model yield no point.
    if (model !is MouseEventModel) return null
    val point = Point(model.x, model.y)
    // Screen-space events are converted to the component's coordinates: a screen point (500, 300)
    // over a component whose top-left is at (400, 200) on screen becomes (100, 100). Other mouse
    // events are used as given.
    if (model is ScreenPointMouseEvent) {
      return RelativePoint(point).getPoint(component)
    }
    return point
  }
}
