// Stand-in for the host platform's error of a connection that cannot go on.
package com.intellij.platform.split.connection.impl.exception

open class TerminalConnectionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
