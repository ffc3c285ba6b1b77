// Stand-in for the split-mode connection's settings shared by both sides: how long a lost wire may
// take to come back, for a controller (remote development) and for a guest (code with me), and how
// long a new transport may take to get ready, which may be overridden only while overrides are allowed.
package com.intellij.platform.split.connection.impl.config

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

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

  private val transportReadyTimeoutValue = ConnectionConfigurationValue(30.seconds)

  @Volatile
  private var overridesAllowed = false

  /** Turning overrides off puts the overridden values back to their defaults. */
  fun allowOverrideValues(allow: Boolean) {
    overridesAllowed = allow
    if (!allow) transportReadyTimeoutValue.value = transportReadyTimeoutValue.defaultValue
  }

  var transportReadyTimeout: Duration
    get() = transportReadyTimeoutValue.value
    set(value) {
      if (overridesAllowed) transportReadyTimeoutValue.value = value
    }
}
