// Stand-in for the host platform's states of a connection, as reported to whoever launched the client.
package com.intellij.platform.split.connection.comms.state

import java.net.URI

sealed interface ConnectionStateKind {
  data class Connecting(val uri: URI) : ConnectionStateKind
  data object Connected : ConnectionStateKind
  data class Terminated(val code: Int, val message: String?) : ConnectionStateKind
}
