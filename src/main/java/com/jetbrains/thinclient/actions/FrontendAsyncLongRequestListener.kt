/*
 * Shows a non-cancellable background progress bar while an asynchronous copy or paste request is
 * running. requestSubmitted takes the action id from an editor-action or plain-action request and
 * filters it through isActionWithProgressBar. It then launches a coroutine in the session's scope
 * that awaits the request inside withBackgroundProgress. requestCompleted does nothing, because
 * the progress ends when await returns.
 */
package com.jetbrains.thinclient.actions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdclient.FrontendBundle
import com.jetbrains.rdclient.actions.cwm.FrontendCallActionRequest
import com.jetbrains.rdclient.copyPaste.COPY_ACTIONS_IDS
import com.jetbrains.rdclient.copyPaste.PASTE_ACTIONS_IDS
import com.jetbrains.rdclient.editorActions.cwm.FrontendCallEditorActionRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FrontendAsyncLongRequestListener : FrontendAsyncRequestListener {
  override fun requestSubmitted(session: ClientAppSession, request: FrontendAsyncRequest) {
    val actionId = tryGetFrontendActionId(request)

    if (actionId != null && actionId.isActionWithProgressBar()) {
      // The session must implement ComponentManagerEx, or this cast throws.
      val sessionScope = (session as ComponentManagerEx).coroutineScope
      showProgress(sessionScope, request, actionId)
    }
  }

  private fun showProgress(scope: CoroutineScope, request: FrontendAsyncRequest, frontendActionId: String) {
    // Falls back to the project of the last focused frame. If neither source yields a project, no
    // progress is shown.
    val project = tryGetProject(request) ?: IdeFocusManager.getGlobalInstance().lastFocusedFrame?.project ?: return

    scope.launch {
      withBackgroundProgress(project, FrontendBundle.message("progress.title.performing.action", frontendActionId), cancellable = false) {
        request.await()
      }
    }
  }

  override fun requestCompleted(session: ClientAppSession, request: FrontendAsyncRequest, response: RdResponse) {
  }

  /**
   * An editor-action request is tried first. Any request of neither type gives null and is
   * ignored.
   */
  private fun tryGetFrontendActionId(request: FrontendAsyncRequest): String? =
    (request as? FrontendCallEditorActionRequest)?.frontendActionId
    ?: (request as? FrontendCallActionRequest)?.frontendActionId

  private fun tryGetProject(request: FrontendAsyncRequest): Project? =
    if (request is FrontendCallEditorActionRequest) request.editorId.projectId?.toProject()
    else if (request is FrontendCallActionRequest) request.getProject()
    else null

  /**
   * An id qualifies if it is in PASTE_ACTIONS_IDS or COPY_ACTIONS_IDS, unless it is "EditorCopy"
   * or "EditorPaste".
   */
  private fun String.isActionWithProgressBar(): Boolean =
    (PASTE_ACTIONS_IDS.contains(this)
     || COPY_ACTIONS_IDS.contains(this))
    && !LOCAL_FIRST_ACTIONS.contains(this)

  companion object {
    // CopyActionsStrategyCustomizer gives these same two ids FrontendFirst. "EditorCut" is not in
    // this set.
    private val LOCAL_FIRST_ACTIONS = setOf("EditorCopy", "EditorPaste")
  }
}
