// Stand-in for the split-mode connection's wire: a wire that counts its traffic. The stand-in
// protocol's wire (one process, nothing sent) is not one.
package com.intellij.platform.split.connection.protocol

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo
import com.intellij.platform.split.connection.protocol.wire.WireStatsCounter
import com.jetbrains.rd.framework.IWire

interface ICodeWithMeWire : IWire {
  val wireStats: WireStatsCounter
  val id: String
  val clientId: ClientId
  /** The transport that carries the wire now, if any. */
  val transportInfo: TransportInfo?
}
