/*
 * The first test checks that LoggerModelManager.loggerModelsFlow holds the backend protocol's
 * logger model once a project is open. It also checks that only the ERROR entry is logged as an
 * error, prefixed "Projected Logger: ", and that after a forced disconnect the flow empties. The
 * second test turns fatal-error notifications off and auto-reporting on, fires a throwable entry
 * and then a plain entry, and reads the resulting MessagePool messages and their attachments.
 */
package com.jetbrains.rdclient.protocol

import com.intellij.diagnostic.ExceptionAutoReportUtil
import com.intellij.diagnostic.MessagePool
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.loggers.JvmThrowableLogEntry
import com.jetbrains.ide.model.loggers.LogEntry
import com.jetbrains.ide.model.loggers.LogEntryType
import com.jetbrains.ide.model.loggers.RdAttachment
import com.jetbrains.ide.model.loggers.getLoggerModel
import com.jetbrains.rd.platform.diagnostics.BackendException
import com.jetbrains.rd.platform.diagnostics.RdThrowable
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.connection.ForceDisconnectService
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoggerModelManagerTest {
  @Test
  fun `the backend's errors are logged here, its other entries are not errors, and its model leaves with the session`() {
    val client = TestClient()
    client.project()
    assertEquals(listOf(client.backend.protocol.getLoggerModel()), LoggerModelManager.loggerModelsFlow.value)
    client.onEdt {
      client.backend.services.log(LogEntryType.WARN, "Low memory")
      client.backend.services.log(LogEntryType.ERROR, "Index corrupted")
    }
    // The WARN entry logs no error; only the ERROR entry appears.
    assertEquals(listOf("Projected Logger: Index corrupted"), Logger.errors)

    client.onEdt { ForceDisconnectService.getInstance().disconnect.fire(Unit) }
    client.terminalState()
    waitFor { LoggerModelManager.loggerModelsFlow.value.isEmpty().takeIf { it } }
    // One expected error, the "Index corrupted" entry.
    client.stop(expectedErrors = 1)
  }

  @Test
  fun `a backend error goes to the error list when fatal-error notifications are off, with its attachments`() {
    // Both settings are made before the client is created.
    System.setProperty("idea.fatal.error.notification", "disabled")
    ExceptionAutoReportUtil.autoReportEnabled = true
    val client = TestClient()
    client.project()
    val entry = JvmThrowableLogEntry(RdThrowable("java.lang.IllegalStateException", "bad state", "at Analyzer.run"),
                                     listOf(RdAttachment("dump.txt", "dump".toByteArray(), "dump")), "Analysis failed", LogEntryType.ERROR)
    client.onEdt { client.backend.protocol.getLoggerModel().message.fire(entry) }
    val reported = waitFor { MessagePool.getInstance().messages.singleOrNull() }
    assertEquals("Analysis failed", reported.message)
    // Each attachment of the entry keeps its name as its path.
    assertEquals(listOf("dump.txt"), (reported.throwable as BackendException).attachments.map { it.path })
    // The backend's class and message appear in the message, marked "[backend]".
    assertTrue(reported.throwable.message!!.contains("[backend] java.lang.IllegalStateException: bad state"))

    // A plain entry keeps its sensitive text as an attachment only when it adds something.
    client.onEdt { client.backend.protocol.getLoggerModel().message.fire(LogEntry(LogEntryType.ERROR, "Saved", "Saved")) }
    // The second message, at index 1.
    val plain = waitFor { MessagePool.getInstance().messages.getOrNull(1) }
    // Its sensitive text equals its message, so no attachment is kept.
    assertTrue((plain.throwable as BackendException).attachments.isEmpty())
    // Two errors, one per fired entry.
    client.stop(expectedErrors = 2)
  }
}
