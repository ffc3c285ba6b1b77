// Stand-in for the split-mode connection's traffic figures, in bytes per second.
package com.intellij.platform.split.connection.protocol.transport.stats

interface TransportStatisticsData {
  val sendSpeed: Long
  val receiveSpeed: Long
}
