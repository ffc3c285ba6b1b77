package com.intellij.platform.frontend.split.connection.exception

import com.intellij.platform.frontend.split.connection.ConnectionCode
import com.intellij.platform.split.connection.impl.exception.TerminalConnectionException

/**
 * A connection that could not be made: the code tells why, and the message is shown to the user.
 */
class UnableToConnectException(
  val connectionCode: ConnectionCode,
  val userVisibleMessage: String,
  cause: Throwable? = null,
) : TerminalConnectionException(userVisibleMessage, cause)
