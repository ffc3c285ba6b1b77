package com.jetbrains.thinclient.comms

/**
 * Restarts the client in the way of whoever launched it.
 */
interface ClientRestartHandler {
  /**
   * False when this handler cannot restart the client, so the caller tries another way; true when
   * the restart is under way and onRestart runs before it.
   */
  fun restartClient(onRestart: () -> Unit): Boolean
}
