package com.intellij.platform.frontend.split.connection.diagnostics

import com.intellij.platform.frontend.split.connection.PlatformFrontendSplitConnectionBundle

/**
 * The health of the connection as the ping tracker sees it; the ordinal is what metrics record.
 */
sealed class ThinClientConnectionState(val ordinal: Int) {
  /**
   * Both pings came back, in the milliseconds given.
   */
  data class Connected(val directPing: Int, val uiThreadPing: Int) : ThinClientConnectionState(0)

  /**
   * The wire is up but the last ping did not come back in time.
   */
  data object NotResponding : ThinClientConnectionState(1)

  /**
   * The wire is down and no ping was sent. The ordinals are fixed numbers, not declaration order,
   * so renumbering changes what metrics record.
   */
  data object WireNotConnected : ThinClientConnectionState(2)

  /**
   * The connected text shows only the direct ping, not the UI-thread one.
   */
  fun toStatusString(): String = when (this) {
    is Connected -> PlatformFrontendSplitConnectionBundle.message("backend.control.center.ping.label", directPing)
    NotResponding -> PlatformFrontendSplitConnectionBundle.message("connection.state.not.responding")
    WireNotConnected -> PlatformFrontendSplitConnectionBundle.message("connection.state.wire.not.connected")
  }
}
