/*
 * Routes every action update, group-children request, group expansion and input-event update
 * session on the client either to the local answer or to an answer from the backend over the
 * protocol. A group expansion runs in two passes. The first pass runs the local expansion inside
 * an InterceptorContextElement whose set collects the backend ids that nested updates and child
 * lookups meet. If any ids were collected and the backend is reachable, one request under a
 * composite id is sent and the expansion runs again with that response in the coroutine context.
 * Nested calls then read the response through expandResponse, and local children come from the
 * shared per-expansion cache. An input-event session keeps actions the frontend can settle alone,
 * and otherwise asks the backend to rearrange and merges its promoted group with the local
 * actions.
 */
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
import com.jetbrains.rdclient.client.frontendAppSession
import com.jetbrains.rdclient.client.isConnectedAndResponsive
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler
import com.jetbrains.rdclient.services.RdActionsSupport
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.components.serviceAsync
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.intellij.ide.ui.customization.CustomisedActionGroup
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.jetbrains.rd.actions.toCompositeActionId
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.rearrangeByPromoters
import com.intellij.openapi.keymap.impl.UpdateResult
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils
import com.jetbrains.rd.actions.isEnabled
import com.jetbrains.rd.ide.model.ActionModelWithId
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.ui.bindable.views.BackendShortcutSpecificWrapper
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rdclient.client.protocol
import javax.swing.text.JTextComponent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import com.jetbrains.rdclient.actions.cwm.FrontendPresentationDecorator
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rdclient.actions.cwm.createActionUpdateRequest
import com.jetbrains.rdclient.actions.cwm.id

/**
 * Intercepts action updates, decides whether the frontend or the backend answers them,
 * and applies the result to the presentation.
 */
@Suppress("UnstableApiUsage")
open class FrontendActionUpdateInterceptor : ActionUpdaterInterceptor {

  /**
   * Inside this class an unqualified readAction call resolves to this private member before any
   * top-level function, and the ERROR level turns such a call into a compile error, so reads go
   * through the suspending session's readAction instead.
   */
  @Deprecated("readAction implicitly switches to Dispatches.Default, which can cause performance issues because Dispatches.Default may be busy, but the response is expected synchronously on the EDT. Use SuspendingUpdateSession::readAction", level = DeprecationLevel.ERROR)
  private suspend fun <T> readAction(action: () -> T): T = readActionUndispatched(action)

  /**
   * False when there is no frontend session; otherwise it reads the current value of the session's
   * responsiveness state for the project taken from the data context. It is open so a subclass can
   * change what counts as connected.
   */
  open suspend fun isConnected(session: ClientAppSession?, dataContext: DataContext): Boolean =
    session != null && session.isConnectedAndResponsive(dataContext.project).value

  /**
   * Always true, so the platform handles plain DefaultActionGroup instances as dynamic groups.
   */
  override fun treatDefaultActionGroupAsDynamic(): Boolean = true

  /**
   * Works through a fixed order of checks: remote behavior, then connection, then the action id,
   * then an optional frontend-first update for delegating actions, then backend-id collection
   * during the first expansion pass, and finally the backend presentation model. Each step may
   * return early.
   */
  override suspend fun updateAction(action: AnAction, event: AnActionEvent, original: suspend () -> AnActionResult?): AnActionResult? {
    if (LOG.isTraceEnabled) {
      LOG.trace("updateAction: $action")
    }
    // A BackendActionTrait is always treated as FrontendThenBackend, whatever its declared
    // behavior specification says.
    val behavior = if (action is BackendActionTrait) ActionRemoteBehavior.FrontendThenBackend else ActionRemoteBehaviorSpecification.getActionBehavior(action)
    // Backend-only and disabled actions are hidden and disabled here, and PERFORMED stops the
    // original update from running.
    if (behavior == ActionRemoteBehavior.BackendOnly || behavior == ActionRemoteBehavior.Disabled) {
      event.presentation.isEnabledAndVisible = false
      return AnActionResult.PERFORMED
    }
    // Any behavior other than FrontendThenBackend, for example FrontendOnly, is left to the local
    // update.
    if (behavior != ActionRemoteBehavior.FrontendThenBackend) {
      return original()
    }
    // The action stays disabled unless a later step copies an enabled presentation or applies an
    // enabled model; every early return below keeps it disabled.
    if (action is BackendActionTrait) {
      // backend actions start disabled on the frontend
      event.presentation.isEnabled = false
    }

    val appSession: ClientAppSession? = event.dataContext.frontendAppSession
    // While disconnected, backend-trait actions keep the disabled state set above and are also
    // hidden in the context toolbar. Other actions fall back to the local update.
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

    // For a merged group, the id of its remote half is used. Without any id the update ends as
    // PERFORMED and the presentation stays as it is, which for a backend trait means disabled.
    val realAction = (action as? MergingGroup)?.remote ?: action
    val frontendActionId = ActionProvider.getId(realAction) ?: run {
      LOG.warn("No actionId for ${Utils.operationName(action, "update", event.place)}")
      return AnActionResult.PERFORMED
    }
    val application = ApplicationManager.getApplication() as ComponentManagerEx
    val rdActionsSupport = application.getServiceAsync(RdActionsSupport::class.java)
    // The backend id is the key for every lookup in backend responses, for the collected id set
    // and for decoration below.
    val backendId = rdActionsSupport.getBackendActionId(frontendActionId)

    // A delegating override that has a frontend action first tries to settle the update locally.
    // Picking the strategy and calling frontendUpdate happen in one read action, and
    // frontendUpdate returns the anchoredOnBackendExecution flag.
    if (action is IBackendDelegatingActionOverride) {
      if (action.frontendAction != null) {
        val (strategy: ActionCallStrategy, anchoredOnBackendExecution: Boolean) = event.getSuspendingSession().readAction {
          val editor: Editor? = PlatformDataKeys.EDITOR.getData(event.dataContext)

          val remoteEditorHandler = (action as? EditorAction)?.handler as? FrontendAsyncEditorActionHandler
          val strategy =
            getCallStrategy(
              action,
              editor,
              event.dataContext,
              remoteEditorHandler
            ) ?: error("No strategy found for ${action.frontendActionId}")

          strategy.strategy to (action as FrontendActionUpdateTrait).frontendUpdate(frontendActionId, event.dataContext, event.presentation, event.place, event.inputEvent)
        }

        // When execution is anchored on the backend and the strategy leaves the frontend out, no
        // frontend presentation is computed. All three checks below then see null and fail, so the
        // else branch records a negative result.
        val frontendPresentation: Presentation? = if (anchoredOnBackendExecution && !strategy.isFrontendInvolved) {
          null
        } else {
          event.getSuspendingSession().presentationEx(action.frontendAction!!)
        }

        val unsatisfiedPermissions = frontendPresentation?.getClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS)
        val forceUpdateResult = frontendPresentation?.getClientProperty(ActionRemoteBehavior.SKIP_FALLBACK_UPDATE)
        // The frontend result wins when it is enabled, when it carries unsatisfied permissions, or
        // when SKIP_FALLBACK_UPDATE is true. It is copied to the event, decorated and returned
        // without asking the backend.
        if (frontendPresentation?.isEnabled == true || unsatisfiedPermissions != null || forceUpdateResult == true) {
          event.presentation.copyFrom(frontendPresentation)
          event.presentation.putClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS, unsatisfiedPermissions)
          // The stored FrontendUpdateResult keeps the strategy and the anchored flag, and its last
          // argument records whether the frontend answered (true here, false in the else branch).
          event.presentation.putClientProperty(BackendDelegatingAction.FRONTEND_UPDATE_RESULT, BackendDelegatingAction.FrontendUpdateResult(strategy, anchoredOnBackendExecution, true))
          doDecorate(backendId, action, event)
          return AnActionResult.PERFORMED
        } else {
          // Records that the frontend declined, then falls through to the backend path below with
          // the presentation left as it is.
          event.presentation.putClientProperty(BackendDelegatingAction.FRONTEND_UPDATE_RESULT, BackendDelegatingAction.FrontendUpdateResult(strategy, anchoredOnBackendExecution, false))
        }
      }
    }

    // Backend-trait actions never run the local update, so their originalResult is null.
    val originalResult = if (action is BackendActionTrait) null else original()
    // A non-null id set means this is the first pass of expandActionGroup. The id is only
    // recorded, and an action without a local result is skipped with SkipOperation, so nothing
    // waits for the backend yet.
    val ctx = InterceptorContextElement.get()
    val backendIds = ctx.backendIds
    if (backendIds != null) {
      backendIds.add(backendId)
      return originalResult ?: throw SkipOperation("presentation:$backendId")
    }

    // A non-merging action with a local result keeps that result. A merged group still goes on to
    // the backend model so it can prefer the backend presentation.
    if (originalResult != null && action !is MergingGroup) {
      return originalResult
    }

    // The response is either the one the surrounding expansion or session put in the context, or a
    // fresh single-action request; only the entry whose id equals backendId is used.
    val response = expandResponse(event, backendId)
    val model = response?.presentations.orEmpty().find { it.id == backendId }?.presentation
    // With no model, the local result is returned if there is one, otherwise IGNORED, and the log
    // notes whether any response arrived at all.
    if (model == null) {
      LOG.warn("Non-cached operation ${Utils.operationName(action, "update", event.place)}, backendActionId=$backendId, response" + (if (response == null) "=null" else "!=null"))
      return originalResult ?: AnActionResult.IGNORED
    }

    // Example: a merged group whose local presentation is disabled, with an enabled backend model,
    // gets the backend model; if the local one is enabled and visible, it keeps it. Non-merging
    // actions always take the model.
    return when {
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
      // Runs for all three branches: it sets up any custom component from the model, decorates the
      // presentation, and then registers inline actions for this id. Because also is inline,
      // return it exits updateAction early when the response has no inline actions.
      BackendCustomComponentAction.initIfNeeded(backendId, event.presentation, model)
      doDecorate(backendId, action, event)
      val inline = response?.inlineActions.orEmpty().find { it.id == backendId }?.children ?: return it
      val frontendActionsRegistrationHost = application.getServiceAsync(FrontendActionsRegistrationHost::class.java)
      val actions = inline.mapNotNull(frontendActionsRegistrationHost::processRegistration)
      event.presentation.putClientProperty(ActionUtil.INLINE_ACTIONS, actions)
    }
  }

  /**
   * Returns the local children for groups without an id or with FrontendOnly behavior. While
   * disconnected or collecting ids, it uses prefetched or local children; otherwise it merges
   * local children with the backend's children.
   */
  override suspend fun getGroupChildren(group: ActionGroup, event: AnActionEvent, original: suspend () -> List<AnAction>): List<AnAction> {
    val context = InterceptorContextElement.get()
    val remote = (group as? MergingGroup)?.remote ?: group
    // A group without an id never involves the backend; its local children are computed at most
    // once per expansion when the context has a cache.
    val frontendId = ActionProvider.getId(remote) ?: return childrenCached(group, context, original)
    val backend = ApplicationManager.getApplication().serviceAsync<RdActionsSupport>()
    val backendId = backend.getBackendActionId(frontendId)

    // The behavior is read from the group itself, not from its remote half, unlike the id above.
    when (ActionRemoteBehaviorSpecification.getActionBehavior(group)) {
      ActionRemoteBehavior.FrontendOnly -> return childrenCached(group, context, original)
      else -> Unit
    }

    val session = event.dataContext.frontendAppSession
    val notConnected = !isConnected(session, event.dataContext)

    // Without a connection (or while backend ids are being collected) use prefetched or local children
    if (notConnected || context.backendIds != null) {
      // During the first expansion pass, the group's backend id joins the set so the second pass
      // can fetch its children.
      context.backendIds?.add(backendId)

      if (notConnected) {
        // A toolbar group that was expanded while connected kept its backend children under
        // BACKEND_CHILDREN. They are wrapped in a response that has only children, and merged as
        // if they had just arrived.
        val prefetchedChildren = event.presentation.getClientProperty(BACKEND_CHILDREN)
        if (prefetchedChildren != null) {
          val groupData = AsyncActionGroupExpandResponse(emptyList(), prefetchedChildren, emptyList())
          return getGroupChildrenImpl(group, event, frontendId, backendId, context, groupData, original)
        }
      }

      // Otherwise a backend-trait group shows nothing and any other group shows its local
      // children.
      return when (group) {
        is BackendActionTrait -> emptyList()
        else -> childrenCached(group, context, original)
      }
    }

    // Connected and past the collecting pass, so the response comes from the context, or else from
    // a request for this group alone.
    val groupData = expandResponse(event, backendId)

    return getGroupChildrenImpl(group, event, frontendId, backendId, context, groupData, original)
  }

    /**
     * Picks this group's entry from the response by backend id and returns backend-only children
     * for backend-trait groups, local children when the backend has no entry, and otherwise a
     * merge of both sides.
     */
    private suspend fun getGroupChildrenImpl(group: ActionGroup, event: AnActionEvent, frontendId: String?, backendId: String, interceptorContext: InterceptorContextElement, expandResponse: AsyncActionGroupExpandResponse?, original: suspend () -> List<AnAction>): List<AnAction> {
        val backendChildren = expandResponse?.children?.find { it.id == backendId }
        // A missing backend entry is only worth a warning for groups that need the backend:
        // backend traits and merged groups.
        if (backendChildren == null && (group is BackendActionTrait || group is MergingGroup)) {
            LOG.warn("Non-cached operation ${Utils.operationName(group, "getChildren", event.place)}, backendActionId=$backendId, response${if (expandResponse == null) "=null" else "!=null"}")
        }
        val registrationHost = serviceAsync<FrontendActionsRegistrationHost>()
        // A backend-trait group's children are only the registered backend children, and an absent
        // entry yields an empty list. Toolbars keep the entry for use while disconnected.
        if (group is BackendActionTrait) {
            if (event.isFromActionToolbar && backendChildren != null) {
                event.presentation.putClientProperty(BACKEND_CHILDREN, listOf(backendChildren))
            }

            val backend = backendChildren?.children?.mapNotNull { registrationHost.processRegistration(it) }
            if (LOG.isDebugEnabled) {
                logGroupOperationResult("children", group, event.place, frontendId,
                    "backend" to backend)
            }
            return backend ?: emptyList()
        }

        // Local children come from the per-expansion cache, so the second pass does not recompute
        // what the first pass already built.
        val frontendChildren = childrenCached(group, interceptorContext, original)
        if (backendChildren == null) {
            if (LOG.isDebugEnabled) {
                logGroupOperationResult("children", group, event.place, frontendId,
                    "frontend" to frontendChildren)
            }
            return frontendChildren
        }

        // When removing customization changes the id, the group is customized, and the entry for
        // the uncustomized id is looked up in the same response. The response cannot be null here,
        // because backendChildren came from it.
        val backendIdOriginal = ActionProvider.extractNonCustomizedId(backendId).takeIf { it != backendId }
        val backendChildrenOriginal = backendIdOriginal?.let { id ->
            expandResponse!!.children.find { it.id == id }
        }

        // For a customised group, local or the local half of a merged group, the delegate's
        // uncustomized children are expanded through the session, to pair with the uncustomized
        // backend entry.
        val frontendChildrenOriginal = (((group as? MergingGroup)?.local ?: group) as? CustomisedActionGroup)?.let {
            val session = event.getSuspendingSession()
            session.childrenEx(it.delegate)
        }

        // Toolbars keep the backend entries, with the uncustomized one second when present, so a
        // disconnected update can merge them again.
        if (event.isFromActionToolbar) {
            event.presentation.putClientProperty(BACKEND_CHILDREN,
                if (backendChildrenOriginal != null) listOf(backendChildren, backendChildrenOriginal)
                else listOf(backendChildren)
            )
        }

        // Children from both sides are matched by getIdForMerge. A matching pair of groups is
        // combined by groupChildrenMerge into a MergingGroup, whose later updates use both halves.
        val merged = registrationHost.mergeChildren(
            group, frontendChildren, frontendChildrenOriginal, backendChildren, backendChildrenOriginal,
            ::groupChildrenKey, ::groupChildrenMerge
        )
        if (LOG.isDebugEnabled) {
            logGroupOperationResult("children", group, event.place, frontendId,
                " front" to frontendChildren,
                "  back" to backendChildren,
                "front0" to frontendChildrenOriginal,
                " back0" to backendChildrenOriginal,
                "result" to merged)
        }
        return merged
    }

  /**
   * Runs the local expansion to collect backend ids, and returns it unchanged when there are none
   * or the backend is unreachable. Otherwise it expands once more with one backend response for
   * all collected ids.
   */
  override suspend fun expandActionGroup(
    group: ActionGroup,
    context: DataContext,
    place: String,
    uiKind: ActionUiKind,
    presentationFactory: PresentationFactory,
    updateSession: SuspendingUpdateSession,
    original: suspend () -> List<AnAction>
  ): List<AnAction> {

    // Without a frontend session the interceptor stays out of the expansion entirely.
    val session = context.frontendAppSession ?: return original()
    // The children cache and the id set are both concurrent collections, because the nested update
    // and children calls of the expansion write to them.
    val interceptorContext = InterceptorContextElement(
      ConcurrentHashMap(),
      ConcurrentCollectionFactory.createConcurrentSet()
    )
    // Expand on the frontend first; the backend ids it meets end up in the context's set
    val frontendExpandedGroup: List<AnAction> = withContext(interceptorContext) { original() }
    val isDisconnected = !isConnected(session, context)

    // An empty set means no visited action needs the backend, so the first-pass result is final;
    // the same holds while disconnected.
    if (interceptorContext.backendIds!!.isEmpty() || isDisconnected) {
      if (LOG.isDebugEnabled) {
        logGroupOperationResult("expand", group, place, getIdForMerge0(group), "front" to frontendExpandedGroup)
      }
      return frontendExpandedGroup
    }

    val backendActionsSupport = serviceAsync<RdActionsSupport>()
    val backendActionIds = interceptorContext.backendIds.map { backendActionsSupport.getBackendActionId(it) }

    // Sorting makes the composite id depend only on which ids were met, not on the order. Example:
    // ids met as B then A give the same composite id as A then B.
    val resourceURL = toCompositeActionId(backendActionIds.sorted())
    // A response already placed in the context by the caller, such as
    // runUpdateSessionForInputEvent, is reused instead of sending a new request.
    val existingFuture = currentCoroutineContext()[AsyncActionGroupExpandResponseElement]
    // The second pass keeps the cache but passes a null id set, so updateAction and
    // getGroupChildren take their backend paths instead of collecting.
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

  /**
   * Tries, in order: the editor action's remote handler with an editor, then the rules for
   * delegating editor actions, then those for delegating overrides; anything else gets null.
   */
  private fun getCallStrategy(
    action: AnAction,
    editor: Editor?,
    context: DataContext,
    remoteEditorHandler: FrontendAsyncEditorActionHandler?,
  ) = when {
    // A remote handler decides only when an editor is present; the current caret from the context
    // is passed along.
    remoteEditorHandler != null && editor != null -> {
      remoteEditorHandler.getCallStrategy(editor, CommonDataKeys.CARET.getData(context), context).toStrategyInfo()
    }
    // For a delegating editor action, the handler lookup by id comes first, and when it yields no
    // kind the delegating action's own strategy is used.
    action is BackendDelegatingEditorAction -> {
      FrontendAsyncEditorActionHandler.getCallStrategy(action.frontendActionId, editor, CommonDataKeys.CARET.getData(context), context)
        ?.toStrategyInfo()
      ?: BackendDelegatingAction.getStrategy(action as IBackendDelegatingActionOverride, action.frontendActionId, context).toStrategyInfo()
    }
    // Here the handler lookup is only taken when it yields BackendWhenAvailableByHint; any other
    // kind, or none, falls back to the delegating action's strategy.
    action is IBackendDelegatingActionOverride -> {
      FrontendAsyncEditorActionHandler.getCallStrategy(action.frontendActionId, editor, CommonDataKeys.CARET.getData(context), context)
        .let {
          when (it) {
            ActionCallStrategyKind.BackendWhenAvailableByHint -> it.toStrategyInfo()
            else -> BackendDelegatingAction.getStrategy(action, action.frontendActionId, context).toStrategyInfo()
          }
        }
    }
    else -> {
      LOG.debug(
        "Can't find action execution strategy: Editor='$editor', remoteEditorHandler='$remoteEditorHandler', action='$action'" +
        " (${action::class.qualifiedName ?: action::class.simpleName})")
      // Null makes updateAction fail for delegating overrides, and makes
      // runUpdateSessionForInputEvent treat the action as having no frontend strategy.
      null
    }
  }

  /**
   * Wraps an existing strategy with both flags false.
   */
  private fun ActionCallStrategy.toStrategyInfo() = when (this) {
    else -> StrategyInfo(this)
  }

  /**
   * Maps a handler kind to a strategy. Backend becomes BackendOnly, and BackendWithFrontendUpdate
   * becomes FrontendFirst. A hinted backend also becomes BackendOnly, but marks that a backend
   * fallback is available, which pushes runUpdateSessionForInputEvent toward the backend.
   */
  private fun ActionCallStrategyKind.toStrategyInfo() = when (this) {
    ActionCallStrategyKind.FrontendOnly -> StrategyInfo(ActionCallStrategy.FrontendOnly)
    ActionCallStrategyKind.FrontendFirst -> StrategyInfo(ActionCallStrategy.FrontendFirst)
    ActionCallStrategyKind.Backend -> StrategyInfo(ActionCallStrategy.BackendOnly)
    ActionCallStrategyKind.BackendWhenAvailableByHint -> StrategyInfo(ActionCallStrategy.BackendOnly, fallbackToBackendIsAvailable = true)
    ActionCallStrategyKind.BackendWithFrontendUpdate -> StrategyInfo(ActionCallStrategy.FrontendFirst)
  }

  // Splits the actions into those that can be updated on the frontend alone and those that
  // need the backend, and asks the backend to rearrange them when the frontend can't decide.
  override suspend fun <R> runUpdateSessionForInputEvent(actions: List<AnAction>,
                                                         context: DataContext,
                                                         place: String,
                                                         updateSession: SuspendingUpdateSession,
                                                         original: suspend (List<AnAction>) -> R): R {
    // Without a frontend session the actions go to the original update as they are.
    val session = context.frontendAppSession ?: return original(actions)
    // Keys are backend ids, or the class name for actions without an id. associateBy keeps the
    // last action for a duplicate key, so the request lists each key once.
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    val actionSupportBackend = app.getServiceAsync(RdActionsSupport::class.java)
    val frontendActionIdsToActions = actions.associateBy {
      val id = ActionProvider.getId(it)
      if (id != null) actionSupportBackend.getBackendActionId(id) else it.javaClass.name
    }

    val backendActionIds = frontendActionIdsToActions.keys.toList()

    // The rearrange request is built up front, inside a read action, from timestamped data models
    // of the context. It is sent only on the backend path or for the debug cross-check.
    val rearrangeRequest = updateSession.readAction {
      val dataModels = ActionTimestampModelProvider.createTimestampModelSet("", context, true)
      AsyncActionRearrangeRequest(place, dataModels, backendActionIds)
    }

    val disconnected = !isConnected(session, context)

    val editor = updateSession.readAction { PlatformDataKeys.EDITOR.getData(context) }

    // Counts as an editor context only when no Editor is present but the focused component is a
    // Swing text component.
    val contextComponentIsEditor = editor == null && updateSession.readAction {
      PlatformDataKeys.CONTEXT_COMPONENT.getData(context) is JTextComponent
    }

    // Both flags are set as a side effect of the filter below, so they are only final after the
    // filter has run.
    var hasFallbackToBackend = false
    var skipFastUpdate = false
    val fastActions = actions.filter {
      val behavior = ActionRemoteBehaviorSpecification.getActionBehavior(it)

      // Actions with frontend-only or frontend-then-backend behavior are always fast, even while
      // disconnected, and never change the flags.
      if (behavior == ActionRemoteBehavior.FrontendOnly || behavior == ActionRemoteBehavior.FrontendThenBackend) {
        return@filter true
      } else {
        // A group, or an action whose delegate chain root is a backend trait, never qualifies
        // through the editor rules below.
        val groupOrTrait = it is ActionGroup || ActionUtil.getDelegateChainRootAction(it) is BackendActionTrait
        val handler = (it as? EditorAction)?.handler
        val remoteEditorHandler = handler as? FrontendAsyncEditorActionHandler

        val strategyInfo = updateSession.readAction {
          getCallStrategy(it, editor, context, remoteEditorHandler)
        }
        val strategy = strategyInfo?.strategy

        // The fallback flag is gathered before the disconnected check, but it only matters when
        // connected.
        hasFallbackToBackend = hasFallbackToBackend || (strategyInfo?.fallbackToBackendIsAvailable == true)

        if (disconnected) {
          // Without a connection only plain actions (no groups, no backend traits) are kept
          return@filter !groupOrTrait
        }

        // A shortcut-specific backend wrapper forces the backend path for the whole session, even
        // if other actions are fast.
        if (strategyInfo?.skipAllFastActions == true || it is BackendShortcutSpecificWrapper) {
          skipFastUpdate = true
        }

        // In Rider, non-editor delegating actions are never fast, whatever their strategy is.
        val riderIntentionsIsPostponed = PlatformUtils.isRider() && it is BackendDelegatingAction && it !is BackendDelegatingEditorAction

        val isFrontendStrategy = strategy == ActionCallStrategy.FrontendOnly ||
                                 strategy == ActionCallStrategy.FrontendFirst ||
                                 strategy == ActionCallStrategy.FrontendSpeculativeWithBackendCheck

        // An action is fast if its strategy runs on the frontend. It is also fast if it is a plain
        // action without a remote handler and either an editor or a text component is the context.
        return@filter !riderIntentionsIsPostponed && (isFrontendStrategy ||
                                                     (editor != null && !groupOrTrait && remoteEditorHandler == null) ||
                                                     (contextComponentIsEditor && !groupOrTrait))
      }
    }

    // Example: three actions of which two are fast, no skip, connected, registry flag off, gives
    // true. With the flag on, the fast pair is tried first. Being disconnected always gives false.
    var shouldUpdateByBackend =
      !disconnected && (skipFastUpdate ||
                        fastActions.isEmpty() ||
                        (fastActions.size != actions.size || hasFallbackToBackend) &&
                        !Registry.`is`("rdct.new.async.actions.fastUpdate"))

    if (!shouldUpdateByBackend) {
      // A completed deferred with null in the context makes nested expandResponse calls see no
      // response instead of sending per-action requests.
      val result = withContext(AsyncActionGroupExpandResponseElement(CompletableDeferred(null))) {
        original(rearrangeByPromoters(fastActions, context))
      }

      // When nothing was chosen from the fast subset while connected, and some actions were
      // dropped or can fall back, the backend gets its turn. The exception is a text component
      // context that already has a fast EditorAction.
      if (result == null && !disconnected) {
        if ((fastActions.size != actions.size || hasFallbackToBackend) &&
            !(contextComponentIsEditor && fastActions.any { it is EditorAction })) {
          // Nothing was chosen on the frontend while some actions still need the backend
          shouldUpdateByBackend = true
        }
      }
      if (!shouldUpdateByBackend) {
        if (LOG.isDebugEnabled) {
          logGroupOperationResult("rearrange", "", place, "${actions.size} actions",
                                  " front" to actions,
                                  "  fast" to fastActions,
                                  "result" to arrayOf((result as? UpdateResult)?.action))

          val componentClass = PlatformDataKeys.CONTEXT_COMPONENT.getData(context)?.javaClass?.name

          val sessionManager = session as? ComponentManagerEx

          // Debug-only cross-check: runs in the background on the session's coroutine scope and is
          // not awaited. It takes the first enabled model in the backend's promoted group, maps it
          // to a frontend id, and logs an error if it differs from the frontend choice.
          if (sessionManager != null && !disconnected) {
            // Compares the frontend choice with the one the backend would make
            sessionManager.coroutineScope?.async(Dispatchers.IO) {
              val response = session.protocol.asyncActionsModel.rearrange.startSuspending(rearrangeRequest)
              val modelPromotedGroup = response?.children?.lastOrNull() ?: return@async
              val chosenModel = modelPromotedGroup.children.filterIsInstance<ActionModelWithId>().firstOrNull { model ->
                response.presentations.firstOrNull { it.id == model.actionId }?.presentation?.isEnabled == true
              } ?: return@async
              val frontendChoice = (result as? UpdateResult)?.let { ActionProvider.getId(it.action, session) }
              val backendChoice = actionSupportBackend.getFrontendActionId(chosenModel.actionId)
              if (backendChoice != frontendChoice) {
                LOG.error("Chosen actions mismatch: $frontendChoice (Frontend) != $backendChoice (Backend), component=" + componentClass)
              }
            }
          }
        }
        return result
      }
    }

    // On the backend path, a response already in the context is awaited instead of sending another
    // rearrange request.
    val existingResponse = currentCoroutineContext()[AsyncActionGroupExpandResponseElement]
    val response = if (existingResponse == null) {
      session.protocol.asyncActionsModel.rearrange.startSuspending(rearrangeRequest)
    }
    else {
      existingResponse.value.await()
    }

    // With no response or no groups in it, the original runs with an empty list; the last group in
    // the response is taken as the promoted one.
    val modelPromotedGroup = response?.children?.lastOrNull() ?: return original(emptyList<AnAction>())

    val registrationHost = app.getServiceAsync(FrontendActionsRegistrationHost::class.java)
    // Only a promoted group whose id is empty is merged; any other id is logged as an error and
    // the original runs with no actions.
    if (modelPromotedGroup.id != "") {
      LOG.error("Promoted group is ignored, id(${modelPromotedGroup.id}) != \"\"")
      return original(emptyList<AnAction>())
    }

    // All actions are merged, not only the fast ones, and children are matched to the backend
    // model by their merge ids.
    val rearranged = rearrangeByPromoters(actions, context)
    // All local actions, not only the fast ones, are matched by getIdForMerge0 against the
    // promoted group, with no uncustomized inputs and no group merge function. The
    // DefaultActionGroup serves only as the parent.
    val group = registrationHost.mergeChildren(DefaultActionGroup(), rearranged, null, modelPromotedGroup, null,
                                               ::runUpdateSessionKey, null)

    // The response is placed in the context so updates of the merged actions reuse it instead of
    // asking again.
    val result = withContext(existingResponse ?: AsyncActionGroupExpandResponseElement(CompletableDeferred(response))) {
      original(rearrangeByPromoters(group, context))
    }
    if (LOG.isDebugEnabled) {
      logGroupOperationResult("rearrange", "", place, "${actions.size} actions",
                              " front" to rearranged,
                              "  fast" to fastActions,
                              "  back" to modelPromotedGroup,
                              "merged" to group,
                              "result" to arrayOf((result as? UpdateResult)?.action))
    }
    return result
  }

  companion object {
    // Keys and merge function used when combining children of action groups
    private fun runUpdateSessionKey(it: AnAction): String = getIdForMerge0(it)
    private fun groupChildrenKey(it: AnAction): String = getIdForMerge(it)
    private fun groupChildrenMerge(a: ActionGroup, b: ActionGroup): ActionGroup = MergingGroup(a, b)
  }

  /**
   * strategy decides frontend involvement. skipAllFastActions forces the backend path.
   * fallbackToBackendIsAvailable, set only for the hinted backend kind, pushes the session toward
   * the backend.
   */
  private data class StrategyInfo(
    val strategy: ActionCallStrategy,
    val skipAllFastActions: Boolean = false,
    val fallbackToBackendIsAvailable: Boolean = false,
  )

  /**
   * Applies the action-based decoration first, then the one keyed by backend id.
   */
  private fun doDecorate(backendId: String, action: AnAction, event: AnActionEvent) {
    FrontendPresentationDecorator.decorate(action, event)
    FrontendPresentationDecorator.decorate(backendId, action, event)
  }
}

/**
 * File-level logger shared by the interceptor and the helper functions below.
 */
private val LOG = logger<FrontendActionUpdateInterceptor>()

/**
 * The backend children a toolbar group got when it was last expanded; while disconnected, the
 * toolbar shows them again.
 */
private val BACKEND_CHILDREN: Key<List<GroupIdAndChildrenModel>> = Key.create("FrontendActionUpdateInterceptor.BACKEND_CHILDREN")

/**
 * Every caller reads data through this session, and an update outside a suspending session fails
 * with an error naming the presentation and place.
 */
private fun AnActionEvent.getSuspendingSession(): SuspendingUpdateSession =
  updateSession as? SuspendingUpdateSession ?: error("${Utils.operationName(presentation, null, place)} is not updated in a suspending session")

/** The id children are matched by: the action's id, else its class name. */
private fun getIdForMerge0(action: AnAction): String = ActionProvider.getId(action) ?: action.javaClass.name

/** As [getIdForMerge0], seeing through a group that an earlier merge made. */
private fun getIdForMerge(action: AnAction): String = getIdForMerge0((action as? MergingGroup)?.remote ?: action)

/**
 * The backend's answer for the event: the one the expansion in progress asked for, else a fresh
 * one for the single action.
 */
private suspend fun expandResponse(event: AnActionEvent, backendId: String): AsyncActionGroupExpandResponse? {
  // A deferred placed by an enclosing expansion or session wins, even when it holds null. Only
  // without one is a single-action update request built in a read action and sent.
  currentCoroutineContext()[AsyncActionGroupExpandResponseElement]?.let { return it.value.await() }
  val session = event.dataContext.frontendAppSession ?: return null
  val request = event.getSuspendingSession().readAction { createActionUpdateRequest(backendId, event) }
  return session.protocol.asyncActionsModel.update.startSuspending(request)
}

/** The group's own children, computed once per expansion when the context keeps a cache. */
private suspend fun childrenCached(group: ActionGroup, context: InterceptorContextElement, original: suspend () -> List<AnAction>): List<AnAction> {
  // Without a cache, each call runs original again. With a cache, the first result for a group is
  // stored and returned to later calls in the same expansion.
  val cache = context.childrenCache ?: return original()
  cache[group]?.let { return it }
  return original().also { cache[group] = it }
}

/**
 * Expands the group again with the backend's answer for all the backend ids met: the answer the
 * caller gave, or one asked for now under the composite id.
 */
private suspend fun expandActionGroupResult(
  existingFuture: AsyncActionGroupExpandResponseElement?,
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
  resourceURL: String,
  place: String,
  context: DataContext,
  uiKind: ActionUiKind,
  presentationFactory: PresentationFactory,
  original: suspend () -> List<AnAction>,
): List<AnAction> {
  // The request is built in a read action and awaited at once, so the element wraps an already
  // completed deferred before the second pass begins.
  val element = existingFuture ?: run {
    val request = updateSession.readAction { createActionUpdateRequest(resourceURL, place, context, uiKind, presentationFactory.id) }
    AsyncActionGroupExpandResponseElement(CompletableDeferred(session.protocol.asyncActionsModel.update.startSuspending(request)))
  }
  return withContext(element) { original() }
}

/** A merged group shows the backend's presentation when its local one is not shown enabled. */
private fun isBackendPresentationPreferred(presentation: Presentation, model: PresentationModel): Boolean =
  !presentation.isEnabledAndVisible && model.isEnabled

/**
 * Writes one debug entry: a header line, then one indented line per part. Arrays print their
 * contents, collections print in brackets, and anything else uses toString.
 */
private fun logGroupOperationResult(operation: String, group: Any, place: String, id: String?, vararg parts: Pair<String, Any?>) {
  LOG.debug(buildString {
    append("$operation of $id ($group) at $place")
    for ((name, value) in parts) {
      val text = when (value) {
        is Array<*> -> value.contentToString()
        is Collection<*> -> value.joinToString(prefix = "[", postfix = "]")
        else -> value.toString()
      }
      append("\n  $name: $text")
    }
  })
}
