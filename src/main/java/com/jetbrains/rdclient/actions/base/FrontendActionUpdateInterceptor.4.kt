package com.jetbrains.rdclient.actions.base

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.ActionUpdaterInterceptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.actions.toCompositeActionId
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.client.getFrontendAppSession
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler
import com.jetbrains.rdclient.services.RdActionsSupport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

open class FrontendActionUpdateInterceptor : ActionUpdaterInterceptor {

  override suspend fun expandActionGroup(
    group: ActionGroup,
    context: DataContext,
    place: String,
    uiKind: ActionUiKind,
    presentationFactory: PresentationFactory,
    updateSession: SuspendingUpdateSession,
    original: suspend () -> List<AnAction>
  ): List<AnAction> {

    // Without a frontend session the group is expanded as usual, with no interception.
    val session = getFrontendAppSession(context) ?: return original()
    val interceptorContext = InterceptorContextElement(
      ConcurrentHashMap(),
      ConcurrentCollectionFactory.createConcurrentSet()
    )
    // Expand on the frontend first; the backend ids it meets end up in the context's set
    val frontendExpandedGroup: List<AnAction> = withContext(interceptorContext) { original() }
    val isDisconnected = !isConnected(session, context)

    // The frontend result stands when it met no backend ids or the session is disconnected. The
    // `!!` holds because this context was built with a non-null set.
    if (interceptorContext.backendIds!!.isEmpty() || isDisconnected) {
      if (LOG.isDebugEnabled) {
        logGroupOperationResult("expand", group, place, getIdForMerge0(group), "front" to frontendExpandedGroup)
      }
      return frontendExpandedGroup
    }

    val backendActionsSupport = serviceAsync<RdActionsSupport>()
    val backendActionIds = interceptorContext.backendIds.map { backendActionsSupport.getBackendActionId(it) }

    // Sorting makes the composite id independent of the order in which ids were met, so [b, a] and
    // [a, b] give the same id.
    val resourceURL = toCompositeActionId(backendActionIds.sorted())
    // A response already placed in the coroutine context by a caller is passed on and reused.
    val existingFuture = currentCoroutineContext()[AsyncActionGroupExpandResponseElement]
    // This pass shares the children cache but gets a null id set, so ids met here are not added to
    // the set checked above.
    val backendExpandedGroup: List<AnAction> = withContext(InterceptorContextElement(interceptorContext.childrenCache, null)) {
      expandActionGroupResult(existingFuture, updateSession, session, resourceURL, place, context, uiKind, presentationFactory, original)
    }

    if (LOG.isDebugEnabled) {
      logGroupOperationResult("expand", group, place, getIdForMerge0(group),
                              "response" to (if (existingFuture != null) "provided by caller" else "requested from backend"),
                              "back-ids" to backendActionIds,
                              "  result" to backendExpandedGroup)
    }

    return backendExpandedGroup
  }

  private fun getCallStrategy(
    action: AnAction,
    editor: Editor?,
    context: DataContext,
    remoteEditorHandler: FrontendAsyncEditorActionHandler?,
  ) = when {
    // An editor handler paired with an editor takes precedence over the action's own type.
    remoteEditorHandler != null && editor != null -> {
      remoteEditorHandler.getCallStrategy(editor, CommonDataKeys.CARET.getData(context), context).toStrategyInfo()
    }
    // This branch is checked before the override branch. Any non-null handler strategy is kept,
    // and only null falls back to getStrategy.
    action is BackendDelegatingEditorAction -> {
      FrontendAsyncEditorActionHandler.getCallStrategy(action.frontendActionId, editor, CommonDataKeys.CARET.getData(context), context)
        ?.toStrategyInfo()
      ?: BackendDelegatingAction.getStrategy(action as IBackendDelegatingActionOverride, action.frontendActionId, context).toStrategyInfo()
    }
    action is IBackendDelegatingActionOverride -> {
      FrontendAsyncEditorActionHandler.getCallStrategy(action.frontendActionId, editor, CommonDataKeys.CARET.getData(context), context)
        .let {
          when (it) {
            // Only this kind is kept from the handler; every other result, null included, falls
            // back to getStrategy.
            ActionCallStrategyKind.BackendWhenAvailableByHint -> it.toStrategyInfo()
            else -> BackendDelegatingAction.getStrategy(action, action.frontendActionId, context).toStrategyInfo()
          }
        }
    }
    else -> {
      LOG.debug(
        "Can't find action execution strategy: Editor='$editor', remoteEditorHandler='$remoteEditorHandler', action='$action'" +
        " (${action::class.qualifiedName ?: action::class.simpleName})")
      // Null means no strategy was found.
      null
    }
  }

  private fun ActionCallStrategy.toStrategyInfo() = when (this) {
    ActionCallStrategy.BackendWithFrontendUpdate -> StrategyInfo(this, hasFrontendUpdate = true)
    else -> StrategyInfo(this)
  }

  private fun ActionCallStrategyKind.toStrategyInfo() = when (this) {
    ActionCallStrategyKind.FrontendOnly -> StrategyInfo(ActionCallStrategy.FrontendOnly)
    ActionCallStrategyKind.FrontendFirst -> StrategyInfo(ActionCallStrategy.FrontendFirst)
    ActionCallStrategyKind.Backend -> StrategyInfo(ActionCallStrategy.BackendOnly)
    // The kind still runs BackendOnly, and the flag records that it came from a hint.
    ActionCallStrategyKind.BackendWhenAvailableByHint -> StrategyInfo(ActionCallStrategy.BackendOnly, isBackendWhenAvailabile = true)
    ActionCallStrategyKind.BackendWithFrontendUpdate -> StrategyInfo(ActionCallStrategy.FrontendFirst)
  }
}
