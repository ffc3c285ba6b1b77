/*
 * Sends a typed character to the backend when the patch engine is enabled and the editor has no
 * local editor support. Both `beforeExecute` and `execute` check that gate.
 * `executeBackendTypedAction` then declines if any of these fail: the call policy, the session,
 * the editor id, the patch state, the live template state or the policy extensions. Otherwise it
 * registers a continuation that waits for the pipeline, gets a request from a session-scoped
 * `TypeKeyRequestFactory`, and runs it through `FrontendAsyncRequestExecutor` inside tracing
 * spans. The local factory types the character on the frontend first and records the edits as a
 * patch, while the remote factory only wraps the character and the editor id.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.ActionPlan
import com.intellij.openapi.editor.actionSystem.TypedActionHandler
import com.intellij.openapi.editor.rd.LocalEditorSupportUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.remoteDev.tracing.currentTime
import com.intellij.remoteDev.tracing.withSpan
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdTelemetryDataHolder
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.tracing.getRemoteContext
import com.jetbrains.rd.tracing.getTelemetryMap
import com.jetbrains.rd.tracing.getTracer
import com.jetbrains.rd.tracing.toModel
import com.jetbrains.rdclient.actions.ActionCallPolicy
import com.jetbrains.rdclient.actions.base.ActionContinuation
import com.jetbrains.rdclient.actions.base.getActionContinuationHolder
import com.jetbrains.rdclient.client.frontendAppSession
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.FrontendSpeculativeRequestRecordingListener
import com.jetbrains.rdclient.requests.createResetUndoHistoryToken
import com.jetbrains.rdclient.typeHandler.RdRawTypedHandlerExtension

import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.context.Context

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableDeferred

internal class FrontendAsyncRawTypedHandler : RdRawTypedHandlerExtension {
  companion object {
    private val LOG = logger<FrontendAsyncRawTypedHandler>()

    /**
     * True only when a template state exists and is not finished; a null state gives false.
     */
    private fun isTemplateActive(editor: Editor): Boolean =
      TemplateManagerImpl.getTemplateState(editor)?.let { !it.isFinished } ?: false
  }

  /**
   * Returns true only when the patch engine is on, the editor lacks local editor support, and the
   * "type%" strategy involves the backend.
   */
  override fun beforeExecute(editor: Editor, c: Char, context: DataContext, plan: ActionPlan): Boolean {
    if (!isPatchEngineEnabled || LocalEditorSupportUtil.isLocalEditorSupport(editor)) return false
    return ActionCallPolicy.getInstance().getActionCallStrategy(context, "type%").isBackendInvolved
  }

  override suspend fun execute(
    editor: Editor,
    charTyped: Char,
    dataContext: DataContext,
    localHandler: TypedActionHandler,
  ): Boolean {
    // The `beforeExecute` gate is checked again here, so `execute` declines on its own when the
    // engine is off or the editor has local support.
    if (!isPatchEngineEnabled || LocalEditorSupportUtil.isLocalEditorSupport(editor)) return false

    return executeBackendTypedAction(editor, charTyped, dataContext, localHandler)
  }

  private suspend fun executeBackendTypedAction(
    editor: Editor,
    charTyped: Char,
    dataContext: DataContext,
    localHandler: TypedActionHandler,
  ): Boolean {
    LOG.trace("Execute backend typed action :: charTyped=`$charTyped`")
    // A false result returns false before any continuation is registered or any span is started.
    if (!ActionCallPolicy.getInstance().getActionCallStrategy(dataContext, "type%").isBackendInvolved) return false

    val frontendAppSession = dataContext.frontendAppSession ?: return false
    val editorId = editor.textControlId ?: return false

    // An open patch means changes are already being recorded; typing now would nest recording,
    // which `typeFrontend` asserts against.
    if (frontendAppSession.engine.hasActivePatch) return false

    if (isTemplateActive(editor)) return false
    // A single extension returning false vetoes the action; with no extensions registered, `any`
    // is false and the action goes ahead.
    if (FrontendAsyncRawTypedHandlerPolicy.EP.extensionList.any { !it.isAvailable(editor, charTyped, dataContext) }) return false

    // Whoever awaits this continuation stays suspended until `actionFinishWaiter` is completed on
    // one of the two return paths below.
    val actionContinuation = getActionContinuationHolder()
    val actionFinishWaiter = CompletableDeferred<Unit>()
    actionContinuation?.setContinuation(object : ActionContinuation {
      override suspend fun await() {
        actionFinishWaiter.await()
      }
    })

    val typeKeyRequestFactory = frontendAppSession.service<TypeKeyRequestFactory>()
    // This span is started and ended by hand, so it covers request creation and backend execution
    // up to the end at the bottom of the method.
    val pipelineSpan = getTracer().spanBuilder("client: whole typed action pipeline execution").setSpanKind(SpanKind.CLIENT).startSpan()
    LOG.trace { "client: whole typed action pipeline execution" }

    // Telemetry is taken from the pipeline span's context so that the backend request below can
    // continue the same trace through `remoteContext`.
    val telemetry = getTelemetryMap(Context.current().with(pipelineSpan)).toModel()

    val typeKeyRequest = withSpan("client: speculative typing execution", SpanKind.CLIENT, Context.current().with(pipelineSpan)) {
      typeKeyRequestFactory.createRequest(editor, editorId, charTyped, localHandler, dataContext)
    }

    // A null request means there is nothing to send. The waiter is still released, and true marks
    // the keystroke as handled.
    if (typeKeyRequest == null) {
      actionFinishWaiter.complete(Unit)
      return true
    }

    val remoteContext = object : RdTelemetryDataHolder {
      override val telemetryData = telemetry
    }.getRemoteContext()
    withSpan("client: backend type action execution", SpanKind.CLIENT, remoteContext) {
      FrontendAsyncRequestExecutor.getInstance(frontendAppSession).executeRequest(typeKeyRequest)
    }

    // Completed only after `executeRequest` returns, so continuation awaiters resume once backend
    // execution is done.
    actionFinishWaiter.complete(Unit)

    val finishTime = currentTime
    // The span ends at the same nanosecond timestamp that is stored as its "finish time"
    // attribute.
    pipelineSpan?.let {
      it.setAttribute("finish time", finishTime)
      it.end(finishTime, TimeUnit.NANOSECONDS)
      LOG.trace { "client: whole typed action pipeline execution finished" }
    }

    return true
  }

  /**
   * Resolved as a service of the frontend session, so the session's registration decides which
   * implementation runs.
   */
  interface TypeKeyRequestFactory {
    suspend fun createRequest(
      editor: Editor,
      editorId: TextControlId,
      charTyped: Char,
      nextHandler: TypedActionHandler,
      dataContext: DataContext,
    ): FrontendAsyncRequest?
  }

  open class LocalTypeKeyRequestFactory(val session: ClientAppSession) : TypeKeyRequestFactory {
    override suspend fun createRequest(
      editor: Editor,
      editorId: TextControlId,
      charTyped: Char,
      nextHandler: TypedActionHandler,
      dataContext: DataContext,
    ): FrontendAsyncRequest? {
      val patchEngine = session.engine
      // A patch that is already open yields null, and the caller treats the key as handled without
      // sending anything.
      if (patchEngine.hasActivePatch) return null

      // The token is created before the local typing so that it reflects the undo history as it
      // was before this keystroke.
      val resetUndoHistoryToken = createResetUndoHistoryToken(editor)
      // Note: the line below executes the typing action on the frontend.
      val rdPatch = typeFrontend(patchEngine, charTyped, nextHandler, editor, dataContext)

      // check if there are any changes made by typing
      if (rdPatch == FrontendAsyncRequest.emptyPatch && !FileDocumentManager.getInstance().requestWritingStatus(editor.document, editor.project).hasWriteAccess()) return null

      // Reached when the patch has changes, or when it is empty but the document grants write
      // access; an empty patch on a writable document is still sent.
      return FrontendTypeKeyRequest(rdPatch, charTyped, editorId, session, resetUndoHistoryToken)
    }

    /**
     * Runs the handler inside a fresh accumulating session and returns the patch built from what
     * it recorded.
     */
    protected fun typeFrontend(engine: PatchEngine,
                               charTyped: Char,
                               nextHandler: TypedActionHandler,
                               editor: Editor,
                               dataContext: DataContext
    ): RdPatch {
      val description = "Type key '$charTyped'"
      engine.softAssertThereIsNoActivePatch("recordChanges must no be called under another patch, because it leads to recording and " +
                                            " sending the same patch multiple times")
      // Read after the assertion; when this is true, the finally block leaves the open sessions
      // alone.
      val alreadyOpened = engine.hasActivePatch
      try {
        // Runs the local handler inside an accumulating session and collects its changes into a single patch
        engine.openAccumulatingSession(speculative = false, description).use {
          // Exceptions from the handler are logged and swallowed, so `buildPatchAndClear` still
          // runs and returns whatever was recorded before the failure.
          runCatching {
            with(it.session.changeScope) {
              WriteIntentReadAction.run {
                FrontendSpeculativeRequestRecordingListener.withListener(session) {
                  nextHandler.execute(editor, charTyped, dataContext)
                }
              }
            }
          }.getOrLogException(fileLogger())
          // Returning inside `use` closes this accumulating session after the patch is built.
          return it.session.buildPatchAndClear()
        }
      } finally {
        // If sessions are still open after `use` closed its own, they are closed one by one until
        // none remain, each tagged with the description.
        if (!alreadyOpened && engine.hasActivePatch) {
          logger<PatchEngine>().error("There are unclosed accumulating sessions after recordChanges. Close them forcibly")
          while (engine.hasActivePatch)
            engine.closeCurrentSession("Wrong dispose ordering: $description")
        }
      }
    }
  }

  /**
   * Never returns null and does no local typing; the editor, handler and data context are ignored,
   * and only the character and editor id go into `PhantomTypeKeyRequest`.
   */
  class RemoteTypeKeyRequestFactory(val session: ClientAppSession) : TypeKeyRequestFactory {
    override suspend fun createRequest(
      editor: Editor,
      editorId: TextControlId,
      charTyped: Char,
      nextHandler: TypedActionHandler,
      dataContext: DataContext,
    ): FrontendAsyncRequest {
      return PhantomTypeKeyRequest(charTyped, editorId)
    }
  }
}
