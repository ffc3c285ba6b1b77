package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdaterInterceptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.serviceAsync
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rdclient.client.getFrontendAppSession
import com.jetbrains.rdclient.services.RdActionsSupport

class FrontendActionUpdateInterceptor : ActionUpdaterInterceptor {

  override suspend fun getGroupChildren(group: ActionGroup, event: AnActionEvent, original: suspend () -> List<AnAction>): List<AnAction> {
    val context = InterceptorContextElement.get()
    // The id lookup uses the merged group's remote side, but the group itself is still passed on
    // for behavior checks and local children.
    val remote = (group as? MergingGroup)?.remote ?: group
    val frontendId = ActionProvider.getId(remote) ?: return childrenCached(group, context, original)
    val backend = ApplicationManager.getApplication().serviceAsync<RdActionsSupport>()
    val backendId = backend.getBackendActionId(frontendId)

    when (ActionRemoteBehaviorSpecification.getActionBehavior(group)) {
      ActionRemoteBehavior.FrontendOnly -> return childrenCached(group, context, original)
      else -> Unit
    }

    val session = getFrontendAppSession(event.dataContext)
    val notConnected = !isConnected(session, event.dataContext)

    // Without a connection (or while backend ids are being collected) use prefetched or local children
    if (notConnected || context.backendIds != null) {
      context.backendIds?.add(backendId)

      if (notConnected) {
        val prefetchedChildren = event.presentation.getClientProperty(BACKEND_CHILDREN)
        if (prefetchedChildren != null) {
          // Prefetched children are wrapped as an expand response so the connected path's child
          // building can be reused.
          val groupData = AsyncActionGroupExpandResponse(emptyList(), prefetchedChildren, emptyList())
          return getGroupChildrenImpl(group, event, frontendId, backendId, context, groupData, original)
        }
      }

      // Backend-trait groups get no local children, so they come back empty while disconnected or
      // while ids are being collected.
      return when (group) {
        is BackendActionTrait -> emptyList()
        else -> childrenCached(group, context, original)
      }
    }

    // The backend is queried only when connected and not collecting ids.
    val groupData = expandResponse(event, backendId)

    return getGroupChildrenImpl(group, event, frontendId, backendId, context, groupData, original)
  }

}
