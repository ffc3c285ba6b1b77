package com.intellij.platform.frontend.split.link

import com.intellij.platform.frontend.split.connection.link.ConnectionFlowArguments
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Connects to each link it is given, one session at a time; a link given during a session is used
 * once that session ends. A failed attempt goes to the handling.
 */
internal class LinkConnectionLoopImpl(
  private val userName: String,
  private val handling: LinkConnectionHandling,
  private val flowManager: ConnectionFlowManager,
) : LinkConnectionLoop {
  /**
   * Conflated: while a session runs, only the latest link given is kept, and each new link
   * replaces the one waiting.
   */
  private val links = Channel<URI>(Channel.CONFLATED)

  /**
   * Written by the loop's coroutine and read by requestDisconnect from any thread.
   */
  @Volatile
  private var session: Job? = null

  override suspend fun runConnectionTrackerLoop(scope: CoroutineScope) {
    var isInitialConnection = true
    // Ends once the channel is closed by requestDisconnect(true).
    for (url in links) {
      // Captured before launching, because the var is already false when the session body runs.
      val initial = isInitialConnection
      isInitialConnection = false
      scope.launch {
        try {
          flowManager.connectInThisProcess(ConnectionFlowArguments(userName, url))
        }
        catch (e: CancellationException) {
          throw e
        }
        catch (e: Exception) {
          handling.handleConnectionFailure(e, initial)
        }
      }.also { session = it }.join()
    }
  }

  /**
   * With the conflated channel, this returns at once and does not wait for the current session to
   * end.
   */
  override suspend fun newConnection(url: URI) {
    links.send(url)
  }

  /**
   * Ends the current session; with close, the loop ends too and takes no more links.
   */
  override fun requestDisconnect(close: Boolean) {
    if (close) links.close()
    session?.cancel()
  }
}
