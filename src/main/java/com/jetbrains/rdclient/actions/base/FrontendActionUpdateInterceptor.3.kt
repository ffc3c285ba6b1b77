package com.jetbrains.rdclient.actions.base

import com.intellij.ide.ui.customization.CustomisedActionGroup
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.ActionUpdaterInterceptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.components.serviceAsync
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rdclient.actions.cwm.FrontendActionsRegistrationHost

// Merges action group children coming from the backend with the frontend ones.
open class FrontendActionUpdateInterceptor : ActionUpdaterInterceptor {

    override suspend fun expandActionGroup(group: ActionGroup, context: DataContext, place: String, uiKind: ActionUiKind, presentationFactory: PresentationFactory, updateSession: SuspendingUpdateSession, original: suspend () -> List<AnAction>): List<AnAction> {
        val frontendId = if (ActionProviderImpl.isSuitable(group)) ActionProviderImpl.getIdOrNullSuspend(updateSession, group) else null
        val backendId = if (shouldAsyncExpandGroup(group, null, context, place, frontendId) != null) {
            ActionProviderImpl.getIdOrNullSuspend(updateSession, group)
        } else {
            null
        }
        // Without an interceptor context in the data context, expansion falls back to the default
        // behaviour and no backend merging happens.
        val interceptorContext = context.getData(InterceptorContextElement.KEY) ?: return super.expandActionGroup(group, context, place, uiKind, presentationFactory, updateSession, original)

        val expandResponse = if (backendId == null) null else interceptorContext.expandResponse
        val event = AnActionEvent.createEvent(context, presentationFactory.getPresentation(group), place, uiKind, null)
        return getGroupChildrenImpl(group = group, event = event, frontendId = frontendId, backendId = backendId, interceptorContext = interceptorContext, expandResponse = expandResponse, original = original)
    }

    private suspend fun getGroupChildrenImpl(group: ActionGroup, event: AnActionEvent, frontendId: String?, backendId: String?, interceptorContext: InterceptorContextElement, expandResponse: AsyncActionGroupExpandResponse?, original: suspend () -> List<AnAction>): List<AnAction> {
        val backendChildren = expandResponse?.children?.find { it.id == backendId }
        // These groups expect cached backend children, so a miss is logged.
        if (backendChildren == null && (group is BackendActionTrait || group is MergingGroup)) {
            LOG.warn("Non-cached operation ${Utils.operationName(group, "getChildren", event.place)}, backendActionId=$backendId, response${if (expandResponse == null) "=null" else "!=null"}")
        }
        val registrationHost = serviceAsync<FrontendActionsRegistrationHost>()
        // Backend-only groups never call original; their children come solely from the backend
        // response, and a missing entry yields an empty list.
        if (group is BackendActionTrait) {
            if (event.isFromActionToolbar && backendChildren != null) {
                event.presentation.putClientProperty(BACKEND_CHILDREN, listOf(backendChildren))
            }

            // Entries that processRegistration maps to null are dropped.
            val backend = backendChildren?.children?.mapNotNull { registrationHost.processRegistration(it) }
            if (LOG.isDebugEnabled) {
                logGroupOperationResult("children", group, event.place, frontendId,
                    "backend" to backend)
            }
            return backend ?: emptyList()
        }

        val frontendChildren = childrenCached(group, interceptorContext, original)
        // With no backend entry, frontend children are returned without merging.
        if (backendChildren == null) {
            if (LOG.isDebugEnabled) {
                logGroupOperationResult("children", group, event.place, frontendId,
                    "frontend" to frontendChildren)
            }
            return frontendChildren
        }

        // The non-customized id is kept only when it differs from backendId, so the original
        // backend children are looked up only for customized ids. expandResponse is non-null here
        // because backendChildren was found in it.
        val backendIdOriginal = ActionProvider.extractNonCustomizedId(backendId).takeIf { it != backendId }
        val backendChildrenOriginal = backendIdOriginal?.let { id ->
            expandResponse!!.children.find { it.id == id }
        }

        // For a customised group, or one wrapped by MergingGroup, the delegate's children are
        // expanded as the pre-customization frontend set.
        val frontendChildrenOriginal = (((group as? MergingGroup)?.local ?: group) as? CustomisedActionGroup)?.let {
            val session = getSuspendingSession(event)
            session.childrenEx(it.delegate)
        }

        if (event.isFromActionToolbar) {
            // The customized entry always comes first, followed by the original entry when one
            // exists.
            event.presentation.putClientProperty(BACKEND_CHILDREN,
                if (backendChildrenOriginal != null) listOf(backendChildren, backendChildrenOriginal)
                else listOf(backendChildren)
            )
        }

        val merged = registrationHost.mergeChildren(
            group, frontendChildren, frontendChildrenOriginal, backendChildren, backendChildrenOriginal,
            { it.toString() }
        ) { mergedGroup, _ ->
            mergedGroup
        }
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


}
