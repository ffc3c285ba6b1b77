package com.intellij.platform.frontend.split.connection

import com.intellij.platform.split.connection.impl.CodeWithMeConnectionData
import com.jetbrains.rd.framework.IProtocol

/**
 * A live connection to a backend: the protocol and what the join link told about the connection.
 */
class ProtocolConnectionData(val protocol: IProtocol, val connectionData: CodeWithMeConnectionData)
