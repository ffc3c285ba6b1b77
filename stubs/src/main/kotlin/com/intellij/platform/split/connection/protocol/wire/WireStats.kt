// Stand-in for the split-mode connection's traffic counters: for the whole wire, or per protocol
// entity as well.
package com.intellij.platform.split.connection.protocol.wire

import com.intellij.platform.split.connection.protocol.transport.stats.TransportStatisticsData

enum class WireStatsMode { Simple, PerEntity }

interface WireStatsCounter {
  var statsMode: WireStatsMode

  /** The traffic of the entity with this id, counted from now on. */
  fun addCumulativeEntity(rdid: Long): TransportStatisticsData
}
