package com.intellij.platform.frontend.split.link

import java.net.URI
import kotlinx.coroutines.CoroutineScope

/**
 * A loop handling for a connection to a host IDE.
 *
 * ##Usage
 * - Call [runConnectionTrackerLoop].
 * - On every connection attempt, call [newConnection].<br>
 * - When you need to finish the connection, call [requestDisconnect].
 */

interface LinkConnectionLoop {
  /**
   * Runs in the given scope until a disconnect is requested.
   */
  suspend fun runConnectionTrackerLoop(scope: CoroutineScope)

  /**
   * Call for every connection attempt, including the first.
   */
  suspend fun newConnection(url: URI)

  fun requestDisconnect(close: Boolean)
}
