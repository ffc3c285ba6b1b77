/*
 * Puts a "waiting for network" warning header on editors whose documents are edited while the
 * client session is disconnected. requestSubmitted collects the documents touched by an
 * immediate-result request's patch, finds their open editors in each project session and passes
 * each to scheduleWarningEditorHeader. A flag in each editor's user data keeps it to one pending
 * or shown header. The header goes up at once if the debounced ConnectionState already reports a
 * disconnect, and after the registry delay otherwise. setWarningEditorHeader must run on the EDT;
 * it installs the panel and clears it, and the flag, once the wire next reports connected.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.concurrency.EdtExecutorService
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.framework.util.nextTrueValueAsync
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.platform.util.userData
import com.jetbrains.rd.ui.RdUiBundle
import com.jetbrains.rd.util.debounceNotNull
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.client.isConnected
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestListener
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import java.time.Duration
import java.util.concurrent.TimeUnit

internal class FrontendDisconnectedRequestListener : FrontendAsyncRequestListener {

  override fun requestSubmitted(session: ClientAppSession, request: FrontendAsyncRequest) {
    // Only immediate-result requests that carry a patch count, and only while the session is
    // disconnected; any other request returns with no effect.
    if (request !is FrontendAsyncRequestWithImmediateResult) return
    val patch = request.patch ?: return
    if (session.isConnected.value) return

    // Several changes can touch the same document, so ids are deduplicated; a patch with no
    // document changes gives an empty list and stops here.
    val ids = patch.changes.asSequence().filterIsInstance<RdDocumentChangeBase>().map { it.documentId }.distinct().toList()
    if (ids.isEmpty()) return

    val frontendDH = FrontendDocumentHost.getInstance(session)
    for (id in ids) {
      // Ids with no synchronizer or document are skipped.
      val document = frontendDH.getSynchronizer(id)?.document ?: continue
      for (projectSession in session.projectSessions) {
        EditorFactory.getInstance().editors(document, projectSession.project).forEach { scheduleWarningEditorHeader(it, session) }
      }
    }
  }

  override fun requestCompleted(session: ClientAppSession, request: FrontendAsyncRequest, response: RdResponse) {
  }

  private fun scheduleWarningEditorHeader(editor: Editor, session: ClientAppSession) {
    if (editor !is EditorImpl) return
    // True means a header is already pending or shown for this editor; setting it before
    // scheduling keeps later requests from adding a second one.
    if (editor.connectionWarningHeader == true) return
    editor.connectionWarningHeader = true

    // If the debounced state already says disconnected, the outage has lasted at least the delay
    // and the header goes up now; otherwise the EDT executor runs it after DEBOUNCE_DELAY, e.g.
    // 5000 ms with the default 5 seconds.
    if (!ConnectionState.getInstance(session).isConnectedWithDelay) {
      setWarningEditorHeader(editor, session)
    }
    else {
      EdtExecutorService.getScheduledExecutorInstance().schedule({
                                                                   setWarningEditorHeader(editor, session)
                                                                 }, DEBOUNCE_DELAY.toMillis(), TimeUnit.MILLISECONDS)
    }
  }

  private fun setWarningEditorHeader(editor: EditorImpl, session: ClientAppSession) {
    ThreadingAssertions.assertEventDispatchThread()
    // The session reconnected before this ran, so the flag is cleared and a later disconnect can
    // schedule a header again.
    if (session.isConnected.value) {
      editor.connectionWarningHeader = null; return
    }

    val warningHeaderComponent = EditorNotificationPanel(editor, null, null, EditorNotificationPanel.Status.Warning)
    warningHeaderComponent.text = RdUiBundle.message("waiting.for.network.editor.header.text")
    editor.permanentHeaderComponent = warningHeaderComponent
    editor.headerComponent = warningHeaderComponent

    // The wait is bound to the editor's disposable lifetime; on completion both header slots and
    // the flag are reset.
    session.protocol.wire.connected.nextTrueValueAsync(editor.disposable.createLifetime()).invokeOnCompletion {
      editor.permanentHeaderComponent = null
      editor.headerComponent = null
      editor.connectionWarningHeader = null
    }
  }

  class ConnectionState(session: ClientAppSession) {
    /**
     * Starts from the wire's current value, then takes a new value only after it has stayed
     * unchanged for DEBOUNCE_DELAY, delivered on the EDT until the protocol lifetime ends.
     */
    var isConnectedWithDelay = session.protocol.wire.connected.value

    init {
      session.protocol.wire.connected.debounceNotNull(DEBOUNCE_DELAY, EdtScheduler).adviseNotNull(session.protocol.lifetime) {
        isConnectedWithDelay = it
      }
    }

    companion object {
      fun getInstance(session: ClientAppSession): ConnectionState = session.service<ConnectionState>()
    }
  }

  companion object {
    /**
     * Kept in the editor's user data; null and false both mean no header is pending.
     */
    private var EditorImpl.connectionWarningHeader: Boolean? by userData()
    /**
     * Read from the registry on each access, so a changed key applies to the next use; defaults to
     * 5 seconds.
     */
    private val DEBOUNCE_DELAY: Duration
      get() = Duration.ofSeconds(Registry.intValue("rdclient.disconnected.editor.header.delay.seconds", 5).toLong())
  }
}
