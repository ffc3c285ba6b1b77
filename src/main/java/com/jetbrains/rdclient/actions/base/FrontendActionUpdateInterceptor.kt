package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.ActionUpdaterInterceptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SkipOperation
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readActionUndispatched
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.actions.applyPresentationModel
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.cwm.FrontendActionsRegistrationHost
import com.jetbrains.rdclient.client.getFrontendAppSession
import com.jetbrains.rdclient.client.isConnectedAndResponsive
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler
import com.jetbrains.rdclient.services.RdActionsSupport

/**
 * Intercepts action updates, decides whether the frontend or the backend answers them,
 * and applies the result to the presentation.
 */
@Suppress("UnstableApiUsage")
open class FrontendActionUpdateInterceptor : ActionUpdaterInterceptor {

  /**
   * An ERROR-level deprecation on this member makes a bare readAction call inside the class fail
   * to compile.
   */
  @Deprecated("readAction implicitly switches to Dispatches.Default, which can cause performance issues because Dispatches.Default may be busy, but the response is expected synchronously on the EDT. Use SuspendingUpdateSession::readAction", level = DeprecationLevel.ERROR)
  private suspend fun <T> readAction(action: () -> T): T = readActionUndispatched(action)

  open suspend fun isConnected(session: ClientAppSession?, dataContext: DataContext): Boolean =
    session != null && session.isConnectedAndResponsive(dataContext.project).value

  override fun treatDefaultActionGroupAsDynamic(): Boolean = true

  override suspend fun updateAction(action: AnAction, event: AnActionEvent, original: suspend () -> AnActionResult?): AnActionResult? {
    if (LOG.isTraceEnabled) {
      LOG.trace("updateAction: $action")
    }
    // Backend-trait actions are always treated as FrontendThenBackend, whatever the specification
    // says.
    val behavior = if (action is BackendActionTrait) ActionRemoteBehavior.FrontendThenBackend else ActionRemoteBehaviorSpecification.getActionBehavior(action)
    // These actions are hidden on the frontend. PERFORMED ends the update without calling the
    // original.
    if (behavior == ActionRemoteBehavior.BackendOnly || behavior == ActionRemoteBehavior.Disabled) {
      event.presentation.setEnabledAndVisible(false)
      return AnActionResult.PERFORMED
    }
    if (behavior != ActionRemoteBehavior.FrontendThenBackend) {
      return original()
    }
    if (action is BackendActionTrait) {
      // backend actions start disabled on the frontend
      event.presentation.isEnabled = false
    }

    val appSession: ClientAppSession? = event.dataContext.getFrontendAppSession()
    // Without a responsive backend, backend-trait actions stay disabled from the step above. They
    // are also hidden, but only in ContextToolbar.
    if (!isConnected(appSession, event.dataContext)) {
      // backend actions are hidden in the ContextToolbar place
      if (action is BackendActionTrait) {
        if (event.place == "ContextToolbar") {
          event.presentation.isVisible = false
        }

        return AnActionResult.PERFORMED
      } else {
        return original()
      }
    }

    // A merging group is identified by its remote action.
    val realAction = (action as? MergingGroup)?.remote ?: action
    // Without an ID the presentation is left unchanged, so a backend-trait action stays disabled.
    val frontendActionId = ActionProvider.getId(realAction) ?: run {
      LOG.warn("No actionId for ${Utils.operationName(action, "update", event.place)}")
      return AnActionResult.PERFORMED
    }
    val application = ApplicationManager.getApplication() as ComponentManagerEx
    val rdActionsSupport = application.getServiceAsync(RdActionsSupport::class.java)
    val backendId = rdActionsSupport.getBackendActionId(frontendActionId)

    if (action is IBackendDelegatingActionOverride) {
      if (action.getFrontendAction() != null) {
        val (strategy: ActionCallStrategy, anchoredOnBackendExecution: Boolean) = event.getSuspendingSession().readAction {
          val editor: Editor? = PlatformDataKeys.EDITOR.getData(event.dataContext)

          val remoteEditorHandler = (action as? EditorAction)?.handler as? FrontendAsyncEditorActionHandler
          val strategy =
            getCallStrategy(
              action,
              editor,
              event.dataContext,
              remoteEditorHandler
            ) ?: error("No strategy found for ${action.getFrontendActionId()}")

          strategy.strategy to (action as FrontendActionUpdateTrait).frontendUpdate(frontendActionId, event.dataContext, event.presentation, event.place, event.inputEvent)
        }

        // When execution is anchored on the backend and the frontend plays no part, no frontend
        // presentation is computed, and the backend answer below is used instead.
        val frontendPresentation: Presentation? = if (anchoredOnBackendExecution && !strategy.isFrontendInvolved) {
          null
        } else {
          event.getSuspendingSession().presentationEx(action.getFrontendAction()!!)
        }

        val unsatisfiedPermissions = frontendPresentation?.getClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS)
        val forceUpdateResult = frontendPresentation?.getClientProperty(ActionRemoteBehavior.SKIP_FALLBACK_UPDATE)
        // The frontend presentation wins if it is enabled, reports unsatisfied permissions, or
        // asks to skip the fallback update. Otherwise the backend is consulted.
        if (frontendPresentation?.isEnabled == true || unsatisfiedPermissions != null || forceUpdateResult == true) {
          event.presentation.copyFrom(frontendPresentation)
          event.presentation.putClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS, unsatisfiedPermissions)
          event.presentation.putClientProperty(BackendDelegatingAction.FRONTEND_UPDATE_RESULT, BackendDelegatingAction.FrontendUpdateResult(strategy, anchoredOnBackendExecution, true))
          doDecorate(backendId, action, event)
          return AnActionResult.PERFORMED
        } else {
          // The failed frontend attempt is still recorded with its strategy, so later handling can
          // see which path was chosen.
          event.presentation.putClientProperty(BackendDelegatingAction.FRONTEND_UPDATE_RESULT, BackendDelegatingAction.FrontendUpdateResult(strategy, anchoredOnBackendExecution, false))
        }
      }
    }

    // Backend-trait actions never run the frontend update, so their result is always null here.
    val originalResult = if (action is BackendActionTrait) null else original()
    val ctx = InterceptorContextElement.get()
    val backendIds = ctx.backendIds
    // While batch IDs are being collected, this only records the backend ID and defers the
    // presentation. If no frontend result exists, SkipOperation stops the update for now.
    if (backendIds != null) {
      backendIds.add(backendId)
      return originalResult ?: throw SkipOperation("presentation:$backendId")
    }

    // A merging group always goes on to the backend, even when the frontend produced a result.
    if (originalResult != null && action !is MergingGroup) {
      return originalResult
    }

    val response = expandResponse(event, backendId)
    val model = response?.presentations.orEmpty().find { it.id == backendId }?.presentation
    if (model == null) {
      LOG.warn("Non-cached operation ${Utils.operationName(action, "update", event.place)}, backendActionId=$backendId, response" + (if (response == null) "=null" else "!=null"))
      // With no backend model and no frontend result, the update counts as ignored.
      return originalResult ?: AnActionResult.IGNORED
    }

    return when {
      // For a merging group, the backend model replaces the frontend presentation only when it is
      // preferred. Otherwise the presentation is left as it is.
      action is MergingGroup && isBackendPresentationPreferred(event.presentation, model) -> {
        applyPresentationModel(action, event.presentation, model)
        AnActionResult.PERFORMED
      }
      action !is MergingGroup -> {
        applyPresentationModel(action, event.presentation, model)
        AnActionResult.PERFORMED
      }
      else -> AnActionResult.PERFORMED
    }.also {
      BackendCustomComponentAction.initIfNeeded(backendId, event.presentation, model)
      doDecorate(backendId, action, event)
      // Inline actions are attached only when the response lists children for this ID. Otherwise
      // the result is returned as it is.
      val inline = response?.inlineActions.orEmpty().find { it.id == backendId }?.children ?: return it
      val frontendActionsRegistrationHost = application.getServiceAsync(FrontendActionsRegistrationHost::class.java)
      val actions = inline.mapNotNull(frontendActionsRegistrationHost::processRegistration)
      event.presentation.putClientProperty(ActionUtil.INLINE_ACTIONS, actions)
    }
  }
}
