/*
 * Models the thin client's latency status as four cases: a measured latency, the last reported
 * value when the gateway sends none, no host connection, and not yet initialized. asString turns
 * each case into a localized message and passes the number where the case has one.
 */
package com.jetbrains.thinclient.diagnostics

import com.jetbrains.thinclient.PlatformFrontendSplitBundle

sealed interface ThinClientNetworkLatency {
  data class Connected(val latency: Int) : ThinClientNetworkLatency
  data class NoValueFromGateway(val lastReportedLatency: Int) : ThinClientNetworkLatency

  data object NoConnectionToHost : ThinClientNetworkLatency
  data object NotInitialized : ThinClientNetworkLatency

  /**
   * The when must cover every case of the sealed interface, so a new case does not compile until
   * it has a message here.
   */
  fun asString(): String = when (this) {
    is Connected -> {
      PlatformFrontendSplitBundle.message("thin.client.network.latency.status.connected", latency)
    }
    NoConnectionToHost -> {
      PlatformFrontendSplitBundle.message("thin.client.network.latency.status.noConnectionToHost")
    }
    NotInitialized -> {
      PlatformFrontendSplitBundle.message("thin.client.network.latency.status.notInitialized")
    }
    is NoValueFromGateway -> {
      PlatformFrontendSplitBundle.message("thin.client.network.latency.status.noValueFromGateway", lastReportedLatency)
    }
  }
}
