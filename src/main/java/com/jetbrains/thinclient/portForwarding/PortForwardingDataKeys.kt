package com.jetbrains.thinclient.portForwarding

import com.intellij.openapi.actionSystem.DataKey
import com.jetbrains.codeWithMe.model.RdPortId
import java.util.UUID

/**
 * Data keys through which actions get the forwarded port id or the port suggestion UUID from the
 * UI data context.
 */
object PortForwardingDataKeys {
  val PORT_ID: DataKey<RdPortId> = DataKey.create("portForwardingPort")
  val SUGGESTION_ID: DataKey<UUID> = DataKey.create("portForwardingSuggestion")
}
