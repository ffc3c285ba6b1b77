package com.jetbrains.rdclient.daemon

/**
 * Which side's code analysis a request is about.
 */
enum class DaemonKind(val isFrontendInvolved: Boolean, val isBackendInvolved: Boolean) {
  /**
   * The two flags tell which sides a restart of this kind reaches.
   */
  Frontend(true, false),
  Backend(false, true),
  FrontendAndBackend(true, true)
}
