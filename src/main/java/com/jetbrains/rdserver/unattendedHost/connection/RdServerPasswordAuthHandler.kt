package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.protocol.IPasswordAuthHandler

/**
 * Checks the password a controller gives against the host's; a client that gives the right one is
 * remembered as having joined by password.
 */
internal class RdServerPasswordAuthHandler(private val request: UnattendedHostTokenService.PasswordRequest) : IPasswordAuthHandler {
  override fun checkPassword(clientId: ClientId, password: String): Boolean {
    if (!request.matches(password)) return false
    // Only a matching password marks the client; a wrong one leaves no record.
    UnattendedModeManagerImpl.instance.setClientJoinedViaPassword(clientId)
    return true
  }
}
