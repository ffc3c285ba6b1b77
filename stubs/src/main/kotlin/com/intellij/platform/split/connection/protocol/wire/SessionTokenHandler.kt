// Stand-in for the split-mode connection's check of a session token a reconnecting client shows.
package com.intellij.platform.split.connection.protocol.wire

interface SessionTokenHandler {
  fun isValid(token: String): Boolean
}
