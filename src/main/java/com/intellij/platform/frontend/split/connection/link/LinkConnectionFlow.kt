package com.intellij.platform.frontend.split.connection.link

/**
 * A way of connecting that a link calls for, such as through the app that launched the client.
 */
interface LinkConnectionFlow {
  /**
   * Compared with the names of LinkFlowType entries, e.g. "Gateway", to record the flow type. Any
   * other name records null.
   */
  val name: String

  /**
   * Starts the connection; it may return before the session ends.
   */
  suspend fun connect()
}
