package com.intellij.platform.frontend.split.connection

/**
 * Why a connection ended or could not be made, as the code reported to whoever launched the client.
 */
enum class ConnectionCode(val value: Int) {
  /**
   * The value, not the ordinal, is the code reported.
   */
  CLIENT_DISCONNECTED(1),
  HOST_EXIT(2),
  CONNECTION_PROBLEM(3),
  OTHER_CONTROLLER_LAUNCHED(4),
  UNEXPECTED_ERROR(5),
}
