package com.intellij.platform.frontend.split.link

/**
 * Handles connection failures and terminations for a link connection.
 */
interface LinkConnectionHandling {
  /**
   * Handles connection failure
   *
   * @param e The exception that caused the connection failure
   * @param isInitialConnection Indicates if the failure happened on the initial connection
   */
  suspend fun handleConnectionFailure(e: Throwable, isInitialConnection: Boolean)

  /**
   * Terminates the connection handling process.
   */
  fun terminate()
}
