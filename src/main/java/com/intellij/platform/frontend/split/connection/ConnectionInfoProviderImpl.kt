/*
 * Implements ConnectionInfoProvider by reading ThinClientInfo's connection data and the
 * ThinClientConnectionManager host name. Controller mode means that the connection data is flagged
 * as remote development.
 */
package com.intellij.platform.frontend.split.connection

import com.intellij.platform.split.connection.ConnectionType
import com.intellij.platform.split.connection.impl.CodeWithMeConnectionData
import com.intellij.platform.split.connection.impl.getConnectionType
import com.jetbrains.thinclient.connection.ThinClientConnectionManager

internal class ConnectionInfoProviderImpl : ConnectionInfoProvider {
  override val sessionId: String
    get() = ThinClientInfo.connectionData.sessionId
  override val backendBuildNumber: String?
    get() = ThinClientInfo.connectionData.hostBuildNumber
  override val backendName: String
    get() = ThinClientConnectionManager.hostName

  override fun isControllerMode(): Boolean {
    return ThinClientInfo.connectionData.isRemoteDev
  }

  /**
   * Uses the nullable connection data. With no connection the type is null, which never equals
   * SPLIT, so the result is false.
   */
  override fun isSplitMode(): Boolean {
    val connectionData: CodeWithMeConnectionData? = ThinClientInfo.connectionDataOrNull
    val connectionType = connectionData?.let {
      getConnectionType(it)
    }
    return connectionType == ConnectionType.SPLIT
  }
}
