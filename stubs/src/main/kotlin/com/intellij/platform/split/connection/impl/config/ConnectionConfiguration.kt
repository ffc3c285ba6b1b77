// Stand-in for the split-mode connection's settings shared by both sides: how long a lost wire may
// take to come back, for a controller (remote development) and for a guest (code with me).
package com.intellij.platform.split.connection.impl.config

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes

object ConnectionConfiguration {
  private val remoteDevWireLifetimeTimeout = ConnectionConfigurationValue(1.days)
  private val codeWithMeWireLifetimeTimeout = ConnectionConfigurationValue(5.minutes)

  fun getWireLifetimeTimeout(isRemoteDev: Boolean): ConnectionConfigurationValue<Duration> =
    if (isRemoteDev) remoteDevWireLifetimeTimeout else codeWithMeWireLifetimeTimeout

  fun setRemoteDevReconnectionTimeout(timeout: Duration) {
    remoteDevWireLifetimeTimeout.value = timeout
  }

  fun setCodeWithMeReconnectionTimeout(timeout: Duration) {
    codeWithMeWireLifetimeTimeout.value = timeout
  }
}
