/*
 * Wraps an editor action handler so that, when the patch engine is on, each call is routed by a
 * call strategy: run the local handler directly, record its edits into a patch and submit it, or
 * pass the action to the backend action host. The strategy comes from an extension-point
 * customizer when one returns a value, otherwise from the strategy given at construction.
 * isEnabledForCaret and doExecute both resolve it this way. doExecute guards against reentry with
 * an unsynchronized companion flag, then dispatches per strategy. For FrontendFirst, a
 * CallEditorActionRequestFactory from the session runs the local handler and builds a request,
 * which is submitted while a CompletableDeferred tracks its completion.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.isRhizomeAdEnabled
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.ex.util.isActionAvailableByHint
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.createLifetime
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.editor.getHasTemplateTraversalPolicyExtension
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdclient.actions.base.BACKEND_ACTION_CONTINUATION_KEY
import com.jetbrains.rdclient.actions.base.FrontendActionExecutionListener
import com.jetbrains.rdclient.actions.base.beforeActionExecutedOnBackend
import com.jetbrains.rdclient.actions.base.FrontendActionUpdateTrait
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rdclient.actions.cwm.FrontendAsyncActionHost
import com.jetbrains.rdclient.client.frontendAppSession
import com.jetbrains.rdclient.client.isConnected
import com.jetbrains.rdclient.diagnostics.ActionRequestFusData
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.document.textControlModel
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rdclient.patches.recordChanges
import com.jetbrains.rdclient.requests.FrontendApplyPatchRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import com.jetbrains.rdclient.requests.createResetUndoHistoryToken
import com.jetbrains.rdclient.requests.FrontendSpeculativeRequestRecordingListener
import com.jetbrains.rdclient.util.idea.getFileTypeByName

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel

/**
 * frontendId is used both as the action id for strategy lookup and as the id sent to the backend;
 * backendDeclaredStrategy applies only when no customizer returns a strategy.
 */
open class FrontendAsyncEditorActionHandler(
    private val frontendId: String,
    private val baseHandler: EditorActionHandler,
    val backendDeclaredStrategy: ActionCallStrategyKind,
) : EditorActionHandler(), FrontendActionUpdateTrait {

  /**
   * Looked up as a session service in doExecuteByStrategy; a null result means nothing is
   * submitted, and the caller completes its deferred and returns.
   */
  interface CallEditorActionRequestFactory {
    fun createRequest(
      editor: Editor,
      editorId: TextControlId,
      frontendActionId: String,
      caret: Caret?,
      executeFrontend: () -> Unit,
      dataContext: DataContext,
    ): FrontendAsyncRequest?
  }

  class LocalCallEditorActionRequestFactory(val session: ClientAppSession) : CallEditorActionRequestFactory {
    override fun createRequest(
      editor: Editor,
      editorId: TextControlId,
      frontendActionId: String,
      caret: Caret?,
      executeFrontend: () -> Unit,
      dataContext: DataContext
    ): FrontendAsyncRequest? {
      // The undo token and timestamp set are created before executeFrontend runs, so whatever they
      // capture precedes the local edits.
      val resetUndoHistoryToken = createResetUndoHistoryToken(editor)

      val timestampModelSet = ActionTimestampModelProvider.createTimestampModelSet(
        frontendActionId,
        dataContext,
        performUpdate = false
      )

      // capture wraps the recording, so the command info and the recorded patch come from the same
      // local run.
      val (patch, commandInfo) = EditorActionCommandInfo.capture {
        val engine = session.engine
        engine.recordChanges("Call editor action $frontendActionId") {
          // The speculative-request listener is installed only for the duration of the local
          // handler call.
          FrontendSpeculativeRequestRecordingListener.withListener(session) {
            executeFrontend.invoke()
          }

        }
      }

      val actionFusData = ActionRequestFusData.from(
        frontendActionId = frontendActionId,
        dataContext = dataContext
      )

      // This implementation always returns a request, so the caller's null branch is never taken
      // with it.
      return FrontendCallEditorActionRequest(
        patch = patch,
        editorId = editorId,
        frontendActionId = frontendActionId,
        session = session,
        resetUndoHistoryToken = resetUndoHistoryToken,
        info = commandInfo,
        initialTimestampSet = timestampModelSet,
        actionFusData = actionFusData
      )
    }
  }

  /**
   * A non-null customizer result overrides backendDeclaredStrategy.
   */
  fun getCallStrategy(editor: Editor, caret: Caret?, dataContext: DataContext): ActionCallStrategyKind {
    return getCallStrategy(frontendId, editor, caret, dataContext) ?: backendDeclaredStrategy
  }

  /**
   * FrontendOnly and BackendWithFrontendUpdate need only local enablement, FrontendFirst needs
   * both local and backend, Backend needs either, and the hint strategy needs the hint to be
   * exactly true, so null counts as disabled. Without the patch engine or a text control id, only
   * local enablement is checked.
   */
  override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
    if (!isPatchEngineEnabled) {
      return baseHandler.isEnabled(editor, caret, dataContext)
    }

    editor.textControlId ?: return baseHandler.isEnabled(editor, caret, dataContext)

    return when (getCallStrategy(editor, caret, dataContext)) {
      ActionCallStrategyKind.FrontendOnly, ActionCallStrategyKind.BackendWithFrontendUpdate -> {
        baseHandler.isEnabled(editor, caret, dataContext)
      }

      ActionCallStrategyKind.FrontendFirst -> {
        baseHandler.isEnabled(editor, caret, dataContext) && backendIsEnabled(editor, dataContext)
      }

      ActionCallStrategyKind.Backend -> {
        backendIsEnabled(editor, dataContext) || baseHandler.isEnabled(editor, caret, dataContext)
      }

      ActionCallStrategyKind.BackendWhenAvailableByHint -> {
        isActionAvailableByHint(editor, editor.caretModel.offset, frontendId) == true
      }
    }
  }

  private fun backendIsEnabled(editor: Editor, dataContext: DataContext): Boolean {
    // Always false for an editor without a text control id; otherwise it asks the trait's
    // frontendUpdate with an unknown action place.
    return editor.textControlId != null &&
           super<FrontendActionUpdateTrait>.frontendUpdate(frontendId, dataContext, null, ActionPlaces.UNKNOWN, null)
  }

  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    if (!isPatchEngineEnabled) {
      executeFrontend(editor, caret, dataContext, baseHandler, frontendId)
      return
    }

    // The reentry flag is a plain static, so it depends on every call arriving on this thread.
    ThreadingAssertions.assertEventDispatchThread()

    val strategy = getCallStrategy(editor, caret, dataContext)

    // For a nested call, frontend strategies run the local handler directly without starting
    // another request; other strategies are logged and dropped.
    if (isExecuting) {
      when (strategy) {
        ActionCallStrategyKind.FrontendOnly, ActionCallStrategyKind.FrontendFirst -> {
          if (baseHandler.isEnabled(editor, caret, dataContext)) {
            executeFrontend(editor, caret, dataContext, baseHandler, frontendId)
          }
        }
        else -> {
          if (logger.isEnabled(LogLevel.Error)) {
            logger.log(LogLevel.Error, "Nested action '$frontendId' call: FrontendAsyncEditorActionHandler.doExecute", null)
          }
        }
      }
      return
    }

    if (logger.isEnabled(LogLevel.Trace))
      logger.log(LogLevel.Trace, "For action $frontendId selected strategy is $strategy", null)

    try {
      isExecuting = true
      doExecute(editor, caret, dataContext, strategy)
    }
    finally {
      // Reset in finally so a throwing action cannot leave every later call treated as nested.
      isExecuting = false
    }
  }

  private fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext, strategy: ActionCallStrategyKind) {
    when (strategy) {
      ActionCallStrategyKind.FrontendOnly -> {
        val frontendAppSession = dataContext.frontendAppSession

        // With no session, or with a patch already active, the handler runs without opening a new
        // recording.
        if (frontendAppSession == null || frontendAppSession.engine.hasActivePatch) {
          if (baseHandler.isEnabled(editor, caret, dataContext)) {
            executeFrontend(editor, caret, dataContext, baseHandler, frontendId)
          }
        }
        else {
          val resetUndoHistoryToken = createResetUndoHistoryToken(editor)
          frontendAppSession.engine.recordChanges("Action handler $frontendId") {
            if (baseHandler.isEnabled(editor, caret, dataContext)) {
              executeFrontend(editor, caret, dataContext, baseHandler, frontendId)
            }
          }?.let {
            // Submitted only when recordChanges returns a non-null patch.
            FrontendAsyncRequestExecutor.getInstance(frontendAppSession)
              .submitRequest(FrontendApplyPatchRequest(it, frontendAppSession, resetUndoHistoryToken))
          }
        }
      }

      // Both strategies take the backend path with no local run.
      ActionCallStrategyKind.BackendWithFrontendUpdate,
      ActionCallStrategyKind.Backend ->
        doExecuteByStrategy(editor, caret, dataContext, tryFrontend = false)

      ActionCallStrategyKind.FrontendFirst ->
        doExecuteByStrategy(editor, caret, dataContext, tryFrontend = true)

      ActionCallStrategyKind.BackendWhenAvailableByHint -> {
        // The hint is checked again at execution time; a null or false result skips the action
        // with a warning.
        val isAvailable = isActionAvailableByHint(editor, editor.caretModel.offset, frontendId)
        if (isAvailable == true) {
          doExecuteByStrategy(editor, caret, dataContext, tryFrontend = false)
        }
        else {
          if (logger.isEnabled(LogLevel.Warn)) {
            logger.log(LogLevel.Warn, "Action '$frontendId' is not available by availability hint but still was called for execution. Skipping.", null)
          }
        }
      }
    }
  }

  private fun doExecuteByStrategy(editor: Editor, caret: Caret?, dataContext: DataContext, tryFrontend: Boolean) {
    val session = dataContext.frontendAppSession
    if (session == null) {
      executeFrontend(editor, caret, dataContext, baseHandler, frontendId)
      return
    }

    val editorId = editor.textControlId
    if (editorId == null) {
      executeFrontend(editor, caret, dataContext, baseHandler, frontendId)
      return
    }

    // A disconnected session or an active patch also falls back to local execution, before any
    // listener is notified.
    if (!session.isConnected.value || session.engine.hasActivePatch) {
      executeFrontend(editor, caret, dataContext, baseHandler, frontendId)
      return
    }

    val beforeActionExecutionListener = application.messageBus.syncPublisher(FrontendActionExecutionListener.TOPIC)

    // Listeners are notified on every remaining path, including the template-traversal shortcut
    // below.
    beforeActionExecutedOnBackend(beforeActionExecutionListener, frontendId)

    if (tryFrontend) {
      // True only for the listed ids when the text control model reports a template traversal
      // policy.
      if (frontendId in TRAVERSAL_ACTIONS_IDS && editor.textControlModel?.getHasTemplateTraversalPolicyExtension()?.hasTemplateTraversalPolicy == true) {
        // template traversal is executed on the backend only
        val event = AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, null, dataContext)
        FrontendAsyncActionHost.getInstance(session).execute(frontendId, event)
        return
      }

      // completed once the request has been handled
      val completable = CompletableDeferred<Unit>()

      // When the data context carries a continuation holder, it receives a closure over the same
      // deferred.
      BACKEND_ACTION_CONTINUATION_KEY.getData(dataContext)?.apply {
        setContinuation(FrontendAsyncEditorActionHandlerDoExecuteByStrategyClosure(completable))
      }

      // The lookup state is captured before createRequest, because the local factory runs the
      // handler inside it, which can change the lookup.
      val activeLookupBeforeAction = LookupManager.getActiveLookup(editor)
      val lookupItemBeforeAction = activeLookupBeforeAction?.currentItem
      val focusedBeforeAction = activeLookupBeforeAction?.isFocused ?: false

      val callEditorActionFactory = session.service<CallEditorActionRequestFactory>()

      val executeFrontend: () -> Unit = { this.executeFrontend(editor, caret, dataContext, baseHandler, frontendId) }

      // Kept in an AtomicReference because the request may be replaced below and the launched
      // closure reads it through this reference.
      val asyncRequest = AtomicReference<FrontendAsyncRequest?>()
      asyncRequest.set(callEditorActionFactory.createRequest(editor, editorId, frontendId, caret, executeFrontend, dataContext) ?: run {
        completable.complete(Unit)
        // Returns from doExecuteByStrategy, not only from run.
        return
      })

      // Empty or command-only patches are handled specially when the action changed the lookup state
      val isEmptyPatch = asyncRequest.get() is FrontendAsyncRequestWithImmediateResult &&
                         (asyncRequest.get() as FrontendAsyncRequestWithImmediateResult).patch.changes.isEmpty()
      // An empty change list also satisfies all, so this is true whenever isEmptyPatch is; the
      // inner branch therefore tests emptiness first.
      val isPatchWithCommandsOnly = asyncRequest.get() is FrontendAsyncRequestWithImmediateResult &&
                                    (asyncRequest.get() as FrontendAsyncRequestWithImmediateResult).patch.changes.all { it is RdCmdItem }
      if (isEmptyPatch || isPatchWithCommandsOnly) {
        val activeLookup = LookupManager.getActiveLookup(editor)
        // Example: the action moved the lookup selection from one item to another. An empty patch
        // is then dropped, and a command-only patch is resent as a plain FrontendApplyPatchRequest
        // with the same patch and undo token. With no lookup, or an unchanged one, the original
        // request is kept.
        if (activeLookup != null && (activeLookup.currentItem != lookupItemBeforeAction || focusedBeforeAction != activeLookup.isFocused)) {
          if (isEmptyPatch) {
            // empty patch has nothing to submit
            completable.complete(Unit)
            return
          }
          else {
            // command-only patch is sent as a plain patch
            asyncRequest.set(FrontendApplyPatchRequest((asyncRequest.get() as FrontendAsyncRequestWithImmediateResult).patch,
                                                       session,
                                                       (asyncRequest.get() as FrontendAsyncRequestWithImmediateResult).resetUndoHistoryToken))
          }
        }
      }

      try {
        if (!isRhizomeAdEnabled) {
          FrontendAsyncRequestExecutor.getInstance(session).submitRequest(asyncRequest.get()!!)
          // The cast requires an EditorImpl; the lifetime ends when that editor's disposable is
          // disposed.
          val lifetime = (editor as EditorImpl).disposable.createLifetime()
          // The closure receives the request reference and the deferred, and runs within the
          // editor lifetime.
          lifetime.launch(action = FrontendAsyncEditorActionHandlerDoExecuteByStrategyClosure2(asyncRequest, completable))

          // If the editor is disposed before the request is handled, the deferred is cancelled
          // rather than left pending.
          lifetime.onTermination {
            if (!completable.isCompleted) {
              completable.cancel("Editor is disposed")
            }
          }
        }
      }
      catch (e: CancellationException) {
        // A cancellation during submission or launch cancels the deferred with the same exception.
        completable.cancel(e)
      }
    }
    else {
      // Backend strategies never run the local handler here; the action goes to the host with an
      // event built from the current data context.
      val event = AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, null, dataContext)
      FrontendAsyncActionHost.getInstance(session).execute(frontendId, event)
    }
  }


  /**
   * Override point for local execution; the default ignores frontendActionId and delegates to
   * baseHandler.execute.
   */
  protected open fun executeFrontend(
    editor: Editor,
    caret: Caret?,
    dataContext: DataContext,
    baseHandler: EditorActionHandler,
    frontendActionId: String
  ) {
    baseHandler.execute(editor, caret, dataContext)
  }

  companion object {
    /**
     * Ids that skip local execution when the text control model has a template traversal policy.
     */
    private val TRAVERSAL_ACTIONS_IDS = setOf(
      "EditorTab",
      "BraceOrQuoteOut",
      "EditorUnindentSelection",
      "EditorIndentSelection",
    )

    // guards against nested handler calls
    private var isExecuting = false

    fun isExecuting(): Boolean = isExecuting

    /**
     * Returns null without an editor; otherwise the first non-null strategy from a registered
     * customizer, given the file type resolved from the editor's document.
     */
    fun getCallStrategy(actionId: String, editor: Editor?, caret: Caret?, dataContext: DataContext): ActionCallStrategyKind? {
      editor ?: return null

      val document = editor.document
      val fileType = getFileTypeByName(document)
      return FrontendEditorActionHandlerStrategyCustomizer.EP.computeSafeIfAny {
        it.getCustomStrategy(actionId, editor, caret, dataContext, fileType)
      }
    }
  }
}
