package com.jetbrains.thinclient

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.frontend.split.connection.state.ClientConnectionStateService
import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import com.jetbrains.rdclient.connection.ClientSessionListener
import org.junit.jupiter.api.Assertions.assertEquals
import standin.Client
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path

/** Starts the program as the launcher does, on a fresh folder, and waits for it. */
class TestClient(arguments: List<String> = emptyList(), listener: ClientSessionListener? = null) {
  val folder: Path = Files.createTempDirectory("project")

  init {
    // Initializers run in declaration order, so errors are cleared before Client.start below.
    // Errors of an earlier test are not counted against this one.
    Logger.errors.clear()
  }

  val client: Client = Client.start(folder, arguments, listener)
  val backend get() = client.backend

  /**
   * Waits until exactly one project is open.
   */
  fun project(): Project = waitFor { ProjectManager.getInstance().openProjects.singleOrNull() }

  fun state(): ConnectionStateKind? = ClientConnectionStateService.getInstance().state.get()

  fun terminalState(): ConnectionStateKind.Terminated = waitFor { state() as? ConnectionStateKind.Terminated }

  /** Ends the session as a forced disconnect does, waits for the project to close, and has the backend serve it again. */
  fun disconnectAndServeAgain() {
    onEdt { com.jetbrains.thinclient.connection.ForceDisconnectService.getInstance().disconnect.fire(Unit) }
    terminalState()
    waitFor { ProjectManager.getInstance().openProjects.isEmpty().takeIf { it } }
    onEdt { backend.serve() }
  }

  /**
   * Runs the action on the EDT and rethrows its exception on the calling thread. Must not be
   * called from the EDT, where invokeAndWait throws.
   */
  fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    EventQueue.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }

  /** Stops the program; fails the test when project code logged an error it did not expect. */
  fun stop(expectedErrors: Int = 0) {
    // Checked before stopping, so errors logged during shutdown are not counted.
    assertEquals(expectedErrors, Logger.errors.size, Logger.errors.toString())
    client.stop()
  }
}

/**
 * Polls value on the EDT every 20 ms until it is non-null, and throws after timeoutMillis (10 s by
 * default). A Boolean condition needs takeIf, because false would end the wait.
 */
fun <T : Any> waitFor(timeoutMillis: Long = 10_000, value: () -> T?): T {
  val deadline = System.currentTimeMillis() + timeoutMillis
  while (System.currentTimeMillis() < deadline) {
    var result: T? = null
    EventQueue.invokeAndWait { result = value() }
    result?.let { return it }
    Thread.sleep(20)
  }
  error("Timed out waiting")
}
