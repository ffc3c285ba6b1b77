package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdaterInterceptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.impl.rearrangeByPromoters
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.keymap.impl.UpdateResult
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.actions.isEnabled
import com.jetbrains.rd.ide.model.ActionModelWithId
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.ui.bindable.views.BackendShortcutSpecificWrapper
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rdclient.actions.cwm.FrontendActionsRegistrationHost
import com.jetbrains.rdclient.client.getFrontendAppSession
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler
import com.jetbrains.rdclient.services.RdActionsSupport
import javax.swing.text.JTextComponent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

open class FrontendActionUpdateInterceptor : ActionUpdaterInterceptor {

  // Splits the actions into those that can be updated on the frontend alone and those that
  // need the backend, and asks the backend to rearrange them when the frontend can't decide.
  override suspend fun <R> runUpdateSessionForInputEvent(actions: List<AnAction>,
                                                         context: DataContext,
                                                         place: String,
                                                         updateSession: SuspendingUpdateSession,
                                                         original: suspend (List<AnAction>) -> R): R {
    // Without a frontend session nothing is offered to the original update.
    val session = getFrontendAppSession(context) ?: return original(emptyList())
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    val actionSupportBackend = app.getServiceAsync(RdActionsSupport::class.java)
    // Keys are backend ids when the provider knows the action, else the class name. associateBy
    // keeps only the last action per key, so duplicates shrink the id list sent to the backend.
    val frontendActionIdsToActions = actions.associateBy {
      val id = ActionProvider.getId(it)
      if (id != null) actionSupportBackend.getBackendActionId(id) else it.javaClass.name
    }

    val backendActionIds = frontendActionIdsToActions.keys.toList()

    // The request is built under a read action before any decision, so both the debug comparison
    // and the backend path send the same snapshot.
    val rearrangeRequest = updateSession.readAction {
      val dataModels = ActionTimestampModelProvider.createTimestampModelSet("", context, true)
      AsyncActionRearrangeRequest(place, dataModels, backendActionIds)
    }

    val disconnected = !isConnected(session, context)

    val editor = updateSession.readAction { PlatformDataKeys.EDITOR.getData(context) }

    // The text-component check only runs when there is no editor, so the two flags are never both
    // set.
    val contextComponentIsEditor = editor == null && updateSession.readAction {
      PlatformDataKeys.CONTEXT_COMPONENT.getData(context) is JTextComponent
    }

    var hasFallbackToBackend = false
    var skipFastUpdate = false
    val fastActions = actions.filter {
      val behavior = ActionRemoteBehaviorSpecification.getActionBehavior(it)

      if (behavior == ActionRemoteBehavior.FrontendOnly || behavior == ActionRemoteBehavior.FrontendThenBackend) {
        return@filter true
      } else {
        val groupOrTrait = it is ActionGroup || ActionUtil.getDelegateChainRootAction(it) is BackendActionTrait
        val handler = (it as? EditorAction)?.handler
        val remoteEditorHandler = handler as? FrontendAsyncEditorActionHandler

        val strategyInfo = updateSession.readAction {
          getCallStrategy(it, editor, context, remoteEditorHandler)
        }
        val strategy = strategyInfo?.strategy

        // This accumulates over every action, including those later dropped while disconnected.
        hasFallbackToBackend = hasFallbackToBackend || (strategyInfo?.fallbackToBackendIsAvailable == true)

        if (disconnected) {
          // Without a connection only plain actions (no groups, no backend traits) are kept
          return@filter !groupOrTrait
        }

        // This is set even for actions that stay in the fast list, and it forces the backend path.
        if (strategyInfo?.skipAllFastActions == true || it is BackendShortcutSpecificWrapper) {
          skipFastUpdate = true
        }

        val riderIntentionsIsPostponed = PlatformUtils.isRider() && it is BackendDelegatingAction && it !is BackendDelegatingEditorAction

        val isFrontendStrategy = strategy == ActionCallStrategy.FrontendOnly ||
                                 strategy == ActionCallStrategy.FrontendFirst ||
                                 strategy == ActionCallStrategy.FrontendSpeculativeWithBackendCheck

        return@filter !riderIntentionsIsPostponed && (isFrontendStrategy ||
                                                     (editor != null && !groupOrTrait && remoteEditorHandler == null) ||
                                                     (contextComponentIsEditor && !groupOrTrait))
      }
    }

    // && binds tighter than ||, so the registry flag only gates the last case. Skipped fast
    // updates or no fast actions always go to the backend when connected; dropped actions or an
    // available fallback go there only while the flag is off.
    var shouldUpdateByBackend =
      !disconnected && (skipFastUpdate ||
                        fastActions.isEmpty() ||
                        (fastActions.size != actions.size || hasFallbackToBackend) &&
                        !Registry.`is`("rdct.new.async.actions.fastUpdate"))

    if (!shouldUpdateByBackend) {
      // A deferred already holding null marks this event as handled. A nested call then awaits
      // null at the lookup below and gets an empty list instead of querying the backend again.
      val result = withContext(AsyncActionGroupExpandResponseElement(CompletableDeferred(null))) {
        original(rearrangeByPromoters(fastActions, context))
      }

      if (result == null && !disconnected) {
        // An editor-like context component with a fast EditorAction keeps the empty frontend
        // result.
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

          // Runs in the background on IO and only logs. The fast result is returned without
          // waiting for it.
          if (sessionManager != null && !disconnected) {
            // Compares the frontend choice with the one the backend would make
            sessionManager.coroutineScope?.async(Dispatchers.IO) {
              val response = session.protocol.asyncActionsModel.rearrange.startSuspending(rearrangeRequest)
              // The last child of the response is treated as the promoted group.
              val modelPromotedGroup = response?.children?.lastOrNull() ?: return@async
              // The backend's choice is the first action model in that group whose presentation is
              // enabled.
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

    // Reusing a response stored by an outer call means the backend is asked at most once per input
    // event.
    val existingResponse = currentCoroutineContext()[AsyncActionGroupExpandResponseElement]
    val response = if (existingResponse == null) {
      session.protocol.asyncActionsModel.rearrange.startSuspending(rearrangeRequest)
    }
    else {
      existingResponse.value.await()
    }

    val modelPromotedGroup = response?.children?.lastOrNull() ?: return original(emptyList<AnAction>())

    val registrationHost = app.getServiceAsync(FrontendActionsRegistrationHost::class.java)
    // Only a promoted group with an empty id is merged. Any other id runs nothing.
    if (modelPromotedGroup.id != "") {
      LOG.error("Promoted group is ignored, id(${modelPromotedGroup.id}) != \"\"")
      return original(emptyList<AnAction>())
    }

    // All actions are merged, not only the fast ones, and children are matched to the backend
    // model by class name.
    val rearranged = rearrangeByPromoters(actions, context)
    val group = registrationHost.mergeChildren(DefaultActionGroup(), rearranged, null, modelPromotedGroup, null,
                                               { it.javaClass.name }, null)

    // The response is put into the context so nested calls reuse it rather than refetching.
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
}
