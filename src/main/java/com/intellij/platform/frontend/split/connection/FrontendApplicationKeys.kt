package com.intellij.platform.frontend.split.connection

import com.intellij.openapi.util.Key
import com.intellij.platform.frontend.split.connection.diagnostics.PingTracker

/**
 * Values that the connection puts on the application.
 */
object FrontendApplicationKeys {
  /**
   * The ping tracker of the current connection.
   */
  val pingTrackerKey: Key<PingTracker> = Key.create("frontend.connection.pingTracker")
}
