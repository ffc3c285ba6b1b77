/*
 * Defines the telemetry scope "gateway.flow" as a child of RDCT.
 */
package com.jetbrains.thinclient.gatewayLink

import com.intellij.platform.diagnostic.telemetry.Scope
import com.intellij.remoteDev.tracing.RDCT

internal val GATEWAY_FLOW = Scope(
  name = "gateway.flow",
  parent = RDCT
)
