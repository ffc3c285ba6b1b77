/*
 * Expands an action group during a suspending update: it resolves the group's id for frontend use
 * and, when async expansion applies, for backend use, then passes both ids to getGroupChildrenImpl
 * with the interceptor context taken from the data context. If the data context has no
 * InterceptorContextElement, expansion falls back to the inherited ActionUpdaterInterceptor
 * behaviour. The stored expand response goes on only together with a backend id.
 */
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
        // frontendId stays null for groups that ActionProviderImpl.isSuitable rejects, and it
        // feeds the async check below.
        val frontendId = if (ActionProviderImpl.isSuitable(group)) ActionProviderImpl.getIdOrNullSuspend(updateSession, group) else null
        // The backend id is looked up only when shouldAsyncExpandGroup returns non-null; no event
        // exists yet, so null is passed.
        val backendId = if (shouldAsyncExpandGroup(group, null, context, place, frontendId) != null) {
            ActionProviderImpl.getIdOrNullSuspend(updateSession, group)
        } else {
            null
        }
        // Without an interceptor context, the ids above go unused and the default expansion runs.
        val interceptorContext = context.getData(InterceptorContextElement.KEY) ?: return super.expandActionGroup(group, context, place, uiKind, presentationFactory, updateSession, original)

        // A null backendId forces a null response, so a response is never passed without its id.
        val expandResponse = if (backendId == null) null else interceptorContext.expandResponse
        val event = AnActionEvent.createEvent(context, presentationFactory.getPresentation(group), place, uiKind, null)
        return getGroupChildrenImpl(group = group, event = event, frontendId = frontendId, backendId = backendId, interceptorContext = interceptorContext, expandResponse = expandResponse, original = original)
    }
}
