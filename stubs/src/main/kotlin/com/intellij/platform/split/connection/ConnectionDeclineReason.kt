// Stand-in for the split-mode connection's reasons to turn a connection away, and its transports.
package com.intellij.platform.split.connection

enum class ConnectionDeclineReason { Declined, OtherControllerLaunched }

enum class TransportType {
  Direct, Relay, Unknown;

  /** The name usage statistics record. */
  fun toFusValue(): String = name.lowercase()
}
