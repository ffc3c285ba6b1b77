// Stand-in for the split-mode connection's store of the live wires of a host, by client.
package com.intellij.platform.split.connection.protocol.wire.storage

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.protocol.ICodeWithMeWire
import java.util.concurrent.ConcurrentHashMap

class WireInfo(val wire: ICodeWithMeWire)

class WireEntry(val wireInfo: WireInfo)

class WireStorage {
  private val wires = ConcurrentHashMap<ClientId, WireEntry>()
  private val terminations = ConcurrentHashMap<ClientId, () -> Unit>()

  /** Keeps the client's wire until it is terminated or replaced. */
  fun addWire(clientId: ClientId, wire: ICodeWithMeWire, onTerminate: () -> Unit) {
    wires[clientId] = WireEntry(WireInfo(wire))
    terminations[clientId] = onTerminate
  }

  fun getWireOrNull(clientId: ClientId): WireEntry? = wires[clientId]

  fun filterWires(predicate: (ClientId, WireEntry) -> Boolean): List<WireEntry> = wires.filter { (id, entry) -> predicate(id, entry) }.values.toList()

  /** Ends the client's wire and forgets it. */
  fun terminateWire(clientId: ClientId) {
    wires.remove(clientId)
    terminations.remove(clientId)?.invoke()
  }
}
