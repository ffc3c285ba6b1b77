/*
 * Adds the Gateway log to thin-client diagnostics under "Gateway/gateway.log", taking its path
 * from the active link handler.
 */
package com.jetbrains.thinclient.gatewayLink

import com.jetbrains.thinclient.diagnostics.ThinClientLocalLogFileProvider
import java.nio.file.Path
import java.nio.file.Paths

class GatewayLocalLogFileProvider : ThinClientLocalLogFileProvider {

  override val logEntryPath = "Gateway/gateway.log"

  override suspend fun receiveLogsFilePath(): Path? {
    // Returns null when no handler is registered or it yields no path.
    return GatewayLinkService.getInstance().handler?.receiveGatewayLogs()?.let { Paths.get(it) }
  }

}
