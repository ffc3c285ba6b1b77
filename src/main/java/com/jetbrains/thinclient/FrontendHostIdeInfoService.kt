/*
 * Exposes the cached host info as a HostInfo, returning null until the host has reported it rather
 * than waiting for it.
 */
package com.jetbrains.thinclient

import com.intellij.frontend.HostIdeInfoService
import com.intellij.frontend.HostInfo
import com.intellij.openapi.components.service

internal class FrontendHostIdeInfoService : HostIdeInfoService {
  override fun getHostInfo(): HostInfo? {
    val info = service<FrontendHostIdeInfoHolder>().hostIdeInfoOrNull() ?: return null
    return HostInfo(info.productCode, info.osName, info.osVersion)
  }
}
