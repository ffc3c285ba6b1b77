/*
 * Forwards frontend action invocations to the backend over the rd protocol, with one instance per
 * client app session. The execute entry points first check the connection and permissions, then
 * build a request from a timestamp model set, the presentation model and the input event, and
 * submit it to FrontendAsyncRequestExecutor. executeSpeculative runs the action locally first,
 * records the resulting changes as a patch and sends that patch with its request.
 * getComponentAsync asks the backend for a custom component and turns the answer into a Swing
 * view. When the backend reports a disconnect, MyIdeBackendListener cancels pending action updates
 * and the jobs in expandJobs.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.codeInsight.hint.HintUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.cancelAllUpdates
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.ex.StatusBarEx
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionComponentRequest
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rdclient.patches.recordChanges
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rd.platform.util.toAsyncPromise
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.CUSTOM_COMPONENT_CONTEXT
import com.jetbrains.rd.ui.bindable.views.CustomComponentContext
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rdclient.actions.base.BACKEND_ACTION_CONTINUATION_KEY
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.isConnected
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.diagnostics.ActionRequestFusData
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.permissions.FrontendPermissionHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.createResetUndoHistoryToken
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.services.IdeBackendListener

import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

import javax.swing.JComponent

import kotlinx.coroutines.Job

import org.jetbrains.concurrency.Promise

class FrontendAsyncActionHost(private val session: ClientAppSession) : LifetimedService() {

  /**
   * Jobs cancelled together on disconnect; a concurrent key set allows iteration and removal from
   * different threads without external locking.
   */
  private val expandJobs = ConcurrentHashMap.newKeySet<Job>()

  /**
   * Reached only through MyIdeBackendListener after a disconnect: platform action updates are
   * cancelled with a reason string, then every job in expandJobs is cancelled.
   */
  private fun cancelAllUpdates() {
    cancelAllUpdates("connection dropped")
    expandJobs.forEach { it.cancel() }
  }

  /**
   * Returns null when the presentation has no factory id; otherwise returns a promise of the
   * backend-built view, or of null when the backend sends no component.
   */
  fun getComponentAsync(frontendActionId: String, presentation: Presentation, place: String, project: Project, componentLifetime: Lifetime): Promise<JComponent?>? {
    val factoryId = presentation.factoryId
    if (factoryId == null) return null

    val request = ActionComponentRequest(
      AppLevelIdeBackend.instance.getBackendActionId(frontendActionId),
      place,
      factoryId,
      project.rdProjectId
    )
    // The view ends when either the component or this service ends, whichever comes first.
    val disposableLifetime = componentLifetime.intersect(serviceLifetime)
    return session.protocol.asyncActionsModel.getComponent.start(disposableLifetime, request)
      .toAsyncPromise(disposableLifetime) { component ->
        component?.let {
          // The context is visible only while getView runs, so view factories can read the
          // presentation and place; the finally block clears it even if getView throws, so a later
          // view never sees stale values.
          CUSTOM_COMPONENT_CONTEXT.set(CustomComponentContext(presentation, place))
          try {
            component.getView(disposableLifetime)
          }
          finally {
            CUSTOM_COMPONENT_CONTEXT.set(null)
          }
        }
      }
  }

  @RequiresEdt
  fun execute(frontendActionId: String, event: AnActionEvent) {
    // Sends a plain call request with no fallback.
    execute(frontendActionId, event, false)
  }

  @RequiresEdt
  fun executeBackendFirst(frontendActionId: String, event: AnActionEvent) {
    // Same flow as execute, but builds the request variant that carries a fallback.
    execute(frontendActionId, event, true)
  }

  @RequiresEdt
  private fun execute(frontendActionId: String, event: AnActionEvent, fallbackAfterUpdate: Boolean) {
    val dataContext = event.dataContext
    val place = event.place
    // Stops before any request is built; the user has already been warned or notified inside
    // checkRequirements.
    if (!checkRequirements(frontendActionId, null, event)) return
    val requestSetModel = ActionTimestampModelProvider.createTimestampModelSet(frontendActionId, event.dataContext, false)
    val presentation = event.presentation
    val presentationModel = presentation.toModel(null, session)
    val inputEvent = event.inputEvent
    val requestData = inputEvent?.toDataModel()
    // Whether a command was already running is captured before submission and passed on with the
    // request.
    val isInProgressBeforeRequest = CommandProcessor.getInstance().isCommandInProgress
    if (isInProgressBeforeRequest) {
      // The running command is flagged as backend-only before the request goes out.
      UndoSpy.getInstance()?.markCurrentCommandAsBackendOnly()
    }
    val component = PlatformDataKeys.CONTEXT_COMPONENT.getData(dataContext)
    val fusData = ActionRequestFusData.from(frontendActionId, dataContext)

    // The flag picks the request class, so executeBackendFirst gets
    // FrontendCallActionRequestWithFallback and execute gets FrontendCallActionRequest; both
    // receive the same arguments.
    val request =
      if (fallbackAfterUpdate) {
        FrontendCallActionRequestWithFallback(requestSetModel, frontendActionId, place, presentationModel, requestData, isInProgressBeforeRequest, dataContext.project, component, inputEvent?.component, fusData)
      }
      else {
        FrontendCallActionRequest(requestSetModel, frontendActionId, place, presentationModel, requestData, isInProgressBeforeRequest, dataContext.project, component, inputEvent?.component, fusData)
      }

    FrontendAsyncRequestExecutor.getInstance(session).submitRequest(request)

    // Hand the submitted request to the continuation holder, if the context provides one.
    val continuation = BACKEND_ACTION_CONTINUATION_KEY.getData(dataContext)
    // The closure wraps the same request object that was just submitted.
    continuation?.setContinuation(FrontendAsyncActionHostExecuteClosure(request))
  }

  private fun checkRequirements(frontendActionId: String, action: AnAction?, event: AnActionEvent): Boolean {
    // The registry flag selects the check. On the permissions API path a dropped connection is
    // checked before permissions, and unsatisfied permissions are read from a client property on
    // the presentation.
    return if (Registry.`is`("ide.permissions.api.enabled")) {
      when {
        !session.isConnected.value -> {
          // we cannot perform operations until the connection is established.
          showDisconnectedWarning(event.inputEvent)
          false
        }
        event.presentation.getClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS) != null -> {
          // When no action object is passed, as from execute, the action is looked up in
          // ActionManager by its frontend id.
          FrontendPermissionHost.getInstance().notifyNotPermitted(action ?: ActionManager.getInstance().getAction(frontendActionId)!!, event)
          false
        }
        else -> true
      }
    }
    else {
      checkOldRequirements(frontendActionId, event)
    }
  }

  /**
   * On the older path an action with no registered access requirements is allowed as long as the
   * session is connected.
   */
  private fun checkOldRequirements(frontendActionId: String, event: AnActionEvent): Boolean {
    if (!session.isConnected.value) {
      // we cannot perform operations until the connection is established.
      showDisconnectedWarning(event.inputEvent)
      return false
    }
    val permissionHost = FrontendPermissionHost.getInstance()
    val requirements = permissionHost.getAccessRequirements(frontendActionId) ?: return true
    return if (permissionHost.areSatisfied(requirements)) {
      true
    }
    else {
      permissionHost.notifyNotPermitted(frontendActionId, event)
      false
    }
  }

  /**
   * The balloon has no animation and uses the hint warning colours; for a mouse event it is
   * anchored above the click point.
   */
  private fun showDisconnectedWarning(inputEvent: InputEvent?) {
    val balloon = JBPopupFactory.getInstance()
      .createBalloonBuilder(HintUtil.createWarningLabel(service<FrontendAvailabilityMessageService>().disconnectionMessage))
      .setAnimationCycle(0)
      .setFillColor(HintUtil.getWarningColor())
      .setBorderColor(HintUtil.getHintBorderColor())
      .createBalloon()

    if (inputEvent is MouseEvent) {
      balloon.show(RelativePoint(inputEvent), Balloon.Position.above)
      return
    }

    // Without a mouse event, the anchor comes from the focused component's data context, which
    // arrives asynchronously.
    DataManager.getInstance().dataContextFromFocusAsync.onSuccess { context ->
      showBalloonFromContext(balloon, context)
    }
  }

  /**
   * With an editor, the balloon appears above the primary caret; otherwise the message goes to the
   * status bar, and nothing is shown when there is no frame or its status bar is not a
   * StatusBarEx.
   */
  private fun showBalloonFromContext(balloon: Balloon, context: DataContext) {
    val editor = PlatformDataKeys.EDITOR.getData(context)
    if (editor != null) {
      val point = editor.offsetToXY(editor.caretModel.primaryCaret.offset)
      balloon.show(RelativePoint(editor.contentComponent, point), Balloon.Position.above)
    }
    else {
      val frame = WindowManager.getInstance().getIdeFrame(context.project)
      val statusBar = frame?.statusBar
      if (statusBar is StatusBarEx) {
        statusBar.notifyProgressByBalloon(
          MessageType.WARNING,
          service<FrontendAvailabilityMessageService>().disconnectionMessage
        )
      }
    }
  }

  /**
   * Unlike execute, this runs the action on the frontend first and submits a request only if a
   * patch was recorded.
   */
  fun executeSpeculative(frontendActionId: String, frontendAction: AnAction, actionEvent: AnActionEvent) {
    val inputEvent = actionEvent.inputEvent
    if (!checkRequirements(frontendActionId, frontendAction, actionEvent)) return
    val requestSetModel = ActionTimestampModelProvider.createTimestampModelSet(frontendActionId, actionEvent.dataContext, false)
    val place = actionEvent.place
    val presentation = actionEvent.presentation
    val presentationModel = presentation.toModel(null, session)
    // Only the protocol model of the input data is kept here, whereas execute passes the whole
    // data model.
    val requestData = inputEvent?.toDataModel()?.protocolModel
    val isInProgressBeforeRequest = CommandProcessor.getInstance().isCommandInProgress
    val editor = PlatformDataKeys.EDITOR.getData(actionEvent.dataContext)
    // The token exists only when the context has an editor, and it is created before the action
    // runs.
    val resetUndoHistoryToken: ResetUndoHistoryToken? = editor?.let { createResetUndoHistoryToken(it) }

    // Run the action locally and record the resulting changes as a patch.
    val patch = session.engine.recordChanges("Executing speculative action $frontendActionId") {
      // An exception thrown by the action is logged instead of propagated, so change recording
      // still completes.
      fileLogger().runAndLogException {
        ActionUtil.performAction(frontendAction, actionEvent)
      }
    } ?: return

    // The context component is read through PlatformCoreDataKeys here, while execute uses
    // PlatformDataKeys.
    val component = actionEvent.dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)
    val fusData = ActionRequestFusData.from(frontendActionId, actionEvent.dataContext)

    // The component is held weakly, so the pending request does not keep that Swing component
    // reachable.
    val request = FrontendSpeculativeCallActionRequest(requestSetModel, frontendActionId, frontendAction, place, presentationModel, requestData,
                                                       isInProgressBeforeRequest, patch, session, resetUndoHistoryToken, WeakReference(component), fusData)
    FrontendAsyncRequestExecutor.getInstance(session).submitRequest(request)
  }

  class MyIdeBackendListener : IdeBackendListener {
    /**
     * Only a disconnect triggers work; regaining the connection does nothing here.
     */
    override fun isConnectedChanged(backend: IdeBackend, isConnected: Boolean) {
      if (!isConnected) {
        getInstance(backend.project.frontendProjectSession.appSession).cancelAllUpdates()
      }
    }
  }

  companion object {
    /**
     * Resolved as a session-level service, so each ClientAppSession has its own host.
     */
    fun getInstance(session: ClientAppSession): FrontendAsyncActionHost = session.service<FrontendAsyncActionHost>()
  }
}
