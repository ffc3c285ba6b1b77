/*
 * Holds the connection parameters and access type last chosen in the auth dialog, with
 * session-only access as the default.
 */
package com.jetbrains.thinclient.sshAgentProxy.state

import com.jetbrains.thinclient.sshAgentProxy.ConnectionParams
import com.jetbrains.thinclient.sshAgentProxy.ProvideAccessType

class AuthDialogState {
  var connectionParams: ConnectionParams = ConnectionParams()
  var accessType: ProvideAccessType = ProvideAccessType.AllowForSession
}
