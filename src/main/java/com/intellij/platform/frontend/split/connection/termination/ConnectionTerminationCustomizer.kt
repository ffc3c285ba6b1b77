package com.intellij.platform.frontend.split.connection.termination

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * A reason to end the connection: the first customizer whose action arrives ends it.
 */
interface ConnectionTerminationCustomizer {
  /**
   * Suspends until this customizer asks for the connection to end.
   */
  suspend fun getTerminationActionSuspending(): ThinClientConnectionTerminationAction

  companion object {
    /**
     * Each registered customizer is awaited in its own coroutine. All are cancelled once one
     * answers or the connection is lost.
     */
    val EP_NAME: ExtensionPointName<ConnectionTerminationCustomizer> = ExtensionPointName("com.intellij.frontend.connectionTerminationCustomizer")
  }
}
