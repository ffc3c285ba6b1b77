// Stand-in for the protocol model through which the frontend hands the backend the protocol links
// (navigation commands) that the user opened.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal

data class MapEntry(val key: String, val value: String)

data class ParsedCommand(val target: String?, val parameters: List<MapEntry>, val fragment: String?)

class JetBrainsProtocolCommandModel {
  val executeJetBrainsProtocolCommand = Signal<ParsedCommand>()
}

fun IProtocol.getJetBrainsProtocolCommandModel(): JetBrainsProtocolCommandModel =
  getOrCreateExtension(JetBrainsProtocolCommandModel::class, ::JetBrainsProtocolCommandModel)
