package com.jetbrains.thinclient.connection

/** Two kinds of connection retries */
internal enum class ConnectionKind {
  /**
   * Try to establish a full connection.
   */
  FullConnection,

  /**
   * Try to seamlessly reconnect.
   */
  SeamlessReconnection;
}
