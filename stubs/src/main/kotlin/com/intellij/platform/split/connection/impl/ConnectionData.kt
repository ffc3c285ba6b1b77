// Stand-in for the host platform's facts about the connection to the backend.
package com.intellij.platform.split.connection.impl

import com.intellij.platform.split.connection.ConnectionType
import com.intellij.util.fragmentParameters
import java.net.URI

class CodeWithMeConnectionData(
  val originalUrl: URI,
  val sessionId: String,
  val hostBuildNumber: String?,
  val isRemoteDev: Boolean,
)

/** The type the join link names in its "type" parameter; without one, the kind of session decides. */
fun getConnectionType(connectionData: CodeWithMeConnectionData): ConnectionType =
  ConnectionType.entries.firstOrNull { it.name.equals(connectionData.originalUrl.fragmentParameters["type"], ignoreCase = true) }
  ?: if (connectionData.isRemoteDev) ConnectionType.REMOTE_DEVELOPMENT else ConnectionType.CODE_WITH_ME

val CodeWithMeConnectionData.connectionType: ConnectionType @JvmName("connectionTypeOf") get() = getConnectionType(this)
