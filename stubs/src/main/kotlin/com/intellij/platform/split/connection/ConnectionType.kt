// Stand-in for the host platform's kinds of connection.
package com.intellij.platform.split.connection

enum class ConnectionType { CODE_WITH_ME, REMOTE_DEVELOPMENT, SPLIT }
