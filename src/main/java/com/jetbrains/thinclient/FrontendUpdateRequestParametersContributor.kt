/*
 * Adds host and client details to update-check requests. It blocks until the host info is known,
 * then writes the client mode, link flow type, host OS, product, connection type and optional
 * license metadata into the parameter map.
 */
package com.jetbrains.thinclient

import com.intellij.idea.AppMode
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.updateSettings.impl.UpdateRequestParametersContributor
import com.intellij.platform.frontend.split.connection.ThinClientInfo
import com.intellij.platform.frontend.split.connection.link.remDevLinkFlowType
import com.intellij.platform.split.connection.impl.connectionType

internal class FrontendUpdateRequestParametersContributor : UpdateRequestParametersContributor {
  override fun amendUpdateRequest(parameters: MutableMap<String, String>) {
    // Blocks the calling thread until the host reports its info.
    val hostIdeInfo = runBlockingMaybeCancellable { service<FrontendHostIdeInfoHolder>().awaitHostInfo() }
    parameters.put("was_light", AppMode.isIjLight().toString())
    remDevLinkFlowType?.let { parameters.put("client.manager", it.stringId) }
    with(hostIdeInfo) {
      parameters.put("host.os", "$osName $osVersion")
      parameters.put("host.product", productCode)
      // Missing connection data is logged as an error and sent as unspecified, so the request
      // still goes out.
      parameters.put("host.type", ThinClientInfo.connectionDataOrNull?.let { it.connectionType.toString() } ?: run {
        logger<FrontendUpdateRequestParametersContributor>().error("connection data is missing")
        "unspecified"
      })
      licenseMetadata?.let { metadata -> parameters.put("host.metadata", metadata) }
    }

  }
}
