// Stand-in for the host platform's service of the connection flow: it announces when the backend is
// about to restart (the backend stand-in never restarts, so it never does), and it keeps the link
// the client was started with, and the scope of the work it runs.
package com.intellij.platform.split.connection.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import java.net.URI

@Service
class ConnectionFlowService(val coroutineScope: CoroutineScope) {
  private val restarts = MutableSharedFlow<Unit>()

  val hostWillRestart: Flow<Unit> get() = restarts

  @Volatile
  private var originalUrl: URI? = null

  /** The link the client was started with, told by the host's starter. */
  fun setOriginalUrl(url: URI) {
    originalUrl = url
  }

  fun getOriginalUrl(): URI? = originalUrl

  companion object {
    @JvmStatic
    fun getInstance(): ConnectionFlowService = service()

    @get:JvmName("instance")
    val instance: ConnectionFlowService get() = service()
  }
}
