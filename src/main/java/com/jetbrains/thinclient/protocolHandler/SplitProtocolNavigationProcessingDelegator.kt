/*
 * Forwards a navigation command to the frontend app session instead of handling it here, by firing
 * it as a signal on the session's protocol model.
 */
package com.jetbrains.thinclient.protocolHandler

import com.intellij.ide.protocolHandler.ProtocolNavigationCommandProcessor
import com.jetbrains.rd.ide.model.MapEntry
import com.jetbrains.rd.ide.model.ParsedCommand
import com.jetbrains.rd.ide.model.getJetBrainsProtocolCommandModel
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.thinclient.frontendAppSession

class SplitProtocolNavigationProcessingDelegator : ProtocolNavigationCommandProcessor {
  /**
   * Each parameter becomes a MapEntry so the map fits the list in ParsedCommand; the method fires
   * without waiting for any result and always returns null.
   */
  override suspend fun execute(target: String?, parameters: Map<String, String>, fragment: String?): String? {
    val protocolModel = frontendAppSession.protocol.getJetBrainsProtocolCommandModel()
    protocolModel.executeJetBrainsProtocolCommand.fire(
      ParsedCommand(target, parameters.map { MapEntry(it.key, it.value) }, fragment)
    )
    return null
  }
}
