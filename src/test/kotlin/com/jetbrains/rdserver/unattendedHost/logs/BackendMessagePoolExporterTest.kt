/*
 * Checks that an error logged on the host reaches the controller once. A listener on the logger
 * model collects only throwable entries. An error is then logged in host mode, and the test checks
 * the entry's message, severity and stack. It then checks that the host's fatal errors are marked
 * read and that nothing arrives a second time.
 */
package com.jetbrains.rdserver.unattendedHost.logs

import com.intellij.diagnostic.MessagePool
import com.intellij.idea.AppMode
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.loggers.JvmThrowableLogEntry
import com.jetbrains.ide.model.loggers.LogEntryType
import com.jetbrains.ide.model.loggers.getLoggerModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

class BackendMessagePoolExporterTest {
  @Test
  fun `an error of the host reaches the controller's log once, as an error with its stack`() {
    val client = TestClient()
    client.project()
    val received = CopyOnWriteArrayList<JvmThrowableLogEntry>()
    // A copy-on-write list, because entries are added from the protocol's handler while the test
    // thread reads the list.
    client.backend.protocol.getLoggerModel().message.advise(Lifetime.Eternal) { if (it is JvmThrowableLogEntry) received.add(it) }
    AppMode.runAsRemoteDevHost { Logger.getInstance("host").error("Indexing failed", IllegalStateException("no disk")) }
    val entry = waitFor { received.firstOrNull() }
    assertEquals("Indexing failed", entry.logMessage)
    assertEquals(LogEntryType.ERROR, entry.severity)
    // Compared with startsWith, so anything after the class name in the entry still passes.
    assertTrue(entry.throwable.className.startsWith(IllegalStateException::class.java.name))
    assertTrue(entry.throwable.stacktrace.contains("no disk"))
    // Passed on errors are marked read, so a later error does not send them again.
    assertTrue(AppMode.runAsRemoteDevHost { MessagePool.getInstance().getFatalErrors(false, false) }.isEmpty())
    // Gives a duplicate send 200 ms to arrive before the count is checked.
    Thread.sleep(200)
    assertEquals(1, received.size)
    // The host logged the error, and the client logged it again as it replayed the backend's log.
    client.stop(expectedErrors = 2)
  }
}
