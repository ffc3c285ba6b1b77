// Stand-in for the split-mode connection's wires of a host: the wire of one client's connection,
// with its transport, and the handlers that check a password or a session token.
package com.intellij.platform.split.connection.protocol

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo
import com.intellij.platform.split.connection.protocol.transport.stats.TransportStatisticsData
import com.intellij.platform.split.connection.protocol.wire.WireStatsCounter
import com.intellij.platform.split.connection.protocol.wire.WireStatsMode
import com.jetbrains.rd.framework.IWire
import com.jetbrains.rd.util.reactive.IPropertyView

/** The wire of a client's connection: nothing crosses it in one process, so it counts nothing. */
class CodeWithMeWire(
  override val id: String,
  override val clientId: ClientId,
  override var transportInfo: TransportInfo?,
  private val wire: IWire,
) : ICodeWithMeWire {
  override val connected: IPropertyView<Boolean> get() = wire.connected

  override val wireStats: WireStatsCounter = object : WireStatsCounter {
    override var statsMode: WireStatsMode = WireStatsMode.Simple

    override fun addCumulativeEntity(rdid: Long): TransportStatisticsData = object : TransportStatisticsData {
      override val sendSpeed: Long = 0
      override val receiveSpeed: Long = 0
    }
  }
}

/** Checks the password a client gives. */
interface IPasswordAuthHandler {
  fun checkPassword(clientId: ClientId, password: String): Boolean
}

