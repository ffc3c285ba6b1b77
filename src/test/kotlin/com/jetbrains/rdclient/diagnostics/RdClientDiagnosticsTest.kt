/*
 * Checks the client's diagnostics in three tests. Trace categories chosen on the frontend must
 * reach the backend's logger model. Each request to the backend must be logged when queued and
 * when completed. The patch-engine diagnostic dialog must list a queued request. The tests drive
 * the client through its message bus, its console and a backend request handler, and read the
 * results from the backend protocol, captured standard error and the dialog's list.
 */
package com.jetbrains.rdclient.diagnostics

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBList
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.loggers.getLoggerModel
import com.jetbrains.rd.ide.model.RdTypeKeyRequest
import com.jetbrains.rd.platform.diagnostics.LogTraceCategoriesListener
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.awt.Toolkit
import java.io.PrintStream
import kotlin.concurrent.thread

class RdClientDiagnosticsTest {
  @Test
  fun `the log categories traced here are traced on the backend too`() {
    val client = TestClient()
    client.project()
    // Waits until the backend protocol exposes its logger model, which the final check reads.
    waitFor { client.backend.protocol.getLoggerModel() }
    client.onEdt {
      client.client.app.messageBus.syncPublisher(LogTraceCategoriesListener.TOPIC).traceCategoriesUpdated(listOf("#com.jetbrains.rdclient.requests"))
    }
    // takeIf keeps waiting while the backend's category list is still empty.
    assertEquals(listOf("#com.jetbrains.rdclient.requests"), waitFor { client.backend.protocol.getLoggerModel().traceCategories.value.takeIf { it.isNotEmpty() } })
    client.stop()
  }

  @Test
  fun `each request sent to the backend is logged with its wait in the queue and, once answered, with the answer's kind`() {
    val client = editorsClient()
    client.openEditor("a.txt", "text")
    val before = System.err
    val err = ByteArrayOutputStream()
    // The debug log level and the redirected stream are set just before typing and restored in
    // finally, even when the wait times out.
    System.setProperty("standin.log", "debug")
    // Autoflush makes each printed line reach the buffer that the wait polls.
    System.setErr(PrintStream(err, true))
    try {
      client.console("type x")
      waitFor { err.toString().takeIf { "request.completed" in it } }
    }
    finally {
      System.setErr(before)
      System.clearProperty("standin.log")
    }
    val log = err.toString().lines()
    assertTrue(log.any { "request.in.queue" in it && "request_type=" in it }, log.filter { "request." in it }.toString())
    assertTrue(log.any { "request.completed" in it && "response_type=SUCCESS" in it }, log.filter { "request." in it }.toString())
    client.stop()
  }

  @Test
  fun `the patch-engine diagnostics list the queued requests until closed`() {
    val client = editorsClient()
    client.openEditor("a.txt", "text")
    client.onEdt { standin.Console(client.client, System.out).runAction("ShowPatchEngineDiagnosticDialog") }
    val dialog = DialogWrapper.showing.filterIsInstance<PatchEngineDiagnosticDialog>().single()
    val list = UIUtil.findComponentsOfType(dialog.rootPane, JBList::class.java).single()
    // The backend answers the typed key only once the dialog has listed it (the UI thread runs on meanwhile).
    var listed: Any? = null
    client.backend.engine.serve(RdTypeKeyRequest::class.java) { id, request ->
      val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
      // runCatching turns a failed wait into null, and exit runs either way. The handler's loop
      // therefore always ends, and the assertion below reports the missing entry instead of
      // hanging.
      thread { listed = runCatching { waitFor { list.model.takeIf { it.size > 0 }?.getElementAt(0) } }.getOrNull(); loop.exit() }
      loop.enter()
      client.backend.engine.typeKey(id, request.editorId, request.char.toString())
    }
    client.console("type x")
    assertEquals("FrontendTypeKeyRequest", listed?.javaClass?.simpleName)
    client.onEdt { dialog.close(DialogWrapper.OK_EXIT_CODE) }
    assertTrue(DialogWrapper.showing.none { it is PatchEngineDiagnosticDialog })
    client.stop()
  }
}
