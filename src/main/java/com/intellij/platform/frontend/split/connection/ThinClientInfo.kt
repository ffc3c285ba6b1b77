package com.intellij.platform.frontend.split.connection

import com.intellij.platform.split.connection.impl.CodeWithMeConnectionData

/**
 * What this client knows of its current connection; set when a connection is made.
 */
object ThinClientInfo {
  /** The platform prefix of the backend's product; null while the backend has not told it. */
  @Volatile
  var backendPlatformPrefix: String? = null

  /**
   * Volatile, so a value set by the connecting coroutine is seen on other threads. Each new
   * connection replaces it.
   */
  @Volatile
  var connectionDataOrNull: CodeWithMeConnectionData? = null

  /**
   * Fails with IllegalStateException before the first connection.
   */
  val connectionData: CodeWithMeConnectionData
    get() = connectionDataOrNull ?: error("Not connected to a backend")
}
