package com.intellij.platform.frontend.split.connection.termination

/**
 * How a connection ends: the message says why, and the action runs once the connection is closed.
 */
interface ThinClientConnectionTerminationAction {
  val message: String

  /**
   * Suspends. It runs after the session's lifetime has ended and the state shows
   * CLIENT_DISCONNECTED.
   */
  suspend fun runAfterTermination()
}
