package com.intellij.platform.frontend.split.connection.config

import com.intellij.platform.split.connection.impl.config.ConnectionConfigurationValue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Settings of the client's connection, each with its default; a controller (remote development)
 * and a guest (code with me) keep their own timeout and retry limit.
 */
object ClientConnectionConfiguration {
  /**
   * Defaults: a controller's lost wire may come back for a day, a guest's for five minutes.
   */
  private val remoteDevWireLifetimeTimeout = ConnectionConfigurationValue(1.days)
  private val codeWithMeWireLifetimeTimeout = ConnectionConfigurationValue(5.minutes)
  private val delayBetweenConnectionRetry = ConnectionConfigurationValue(5.seconds)
  /**
   * With the 5 s retry delay, a guest's 10 retries span about 50 s. A controller's 100 span about
   * 500 s. Both end well within their wire lifetime timeouts.
   */
  private val remoteDevConnectionRetriesLimit = ConnectionConfigurationValue(100)
  private val codeWithMeConnectionRetriesLimit = ConnectionConfigurationValue(10)

  /**
   * How long a network latency that the launching app reported stays fresh.
   */
  val diagnosticServiceStaleNetworkLatencyValueTimeout: ConnectionConfigurationValue<Duration> = ConnectionConfigurationValue(10.seconds)

  /**
   * How long a lost wire may take to come back before the session ends.
   */
  fun getWireLifetimeTimeout(isRemoteDev: Boolean): ConnectionConfigurationValue<Duration> =
    if (isRemoteDev) remoteDevWireLifetimeTimeout else codeWithMeWireLifetimeTimeout

  /**
   * The wire lifetime timeouts have no setter here. They change only when
   * allowOverrideValues(false) puts them back to their defaults.
   */
  fun getDelayBetweenConnectionRetry(): ConnectionConfigurationValue<Duration> = delayBetweenConnectionRetry

  fun getConnectionRetriesLimit(isRemoteDev: Boolean): ConnectionConfigurationValue<Int> =
    if (isRemoteDev) remoteDevConnectionRetriesLimit else codeWithMeConnectionRetriesLimit

  /**
   * Whether values set through the setters below are used; turning it off puts every value back to
   * its default. The connection-settings widget turns it on and off.
   */
  @Volatile
  private var overridesAllowed = false

  fun allowOverrideValues(allowed: Boolean) {
    overridesAllowed = allowed
    // The reset also clears values set earlier, so turning overrides off and on again starts from
    // the defaults.
    if (!allowed) {
      listOf(remoteDevWireLifetimeTimeout, codeWithMeWireLifetimeTimeout, delayBetweenConnectionRetry).forEach { it.value = it.defaultValue }
      listOf(remoteDevConnectionRetriesLimit, codeWithMeConnectionRetriesLimit).forEach { it.value = it.defaultValue }
    }
  }

  fun setDelayBetweenConnectionRetry(delay: Duration) = override(delayBetweenConnectionRetry, delay)

  fun setRemoteDevConnectionRetriesLimit(limit: Int) = override(remoteDevConnectionRetriesLimit, limit)

  fun setCodeWithMeConnectionRetriesLimit(limit: Int) = override(codeWithMeConnectionRetriesLimit, limit)

  /**
   * While overrides are not allowed, a setter call is dropped without error. Calling it before
   * allowOverrideValues(true) therefore has no effect, even after overrides are turned on.
   */
  private fun <T> override(setting: ConnectionConfigurationValue<T>, value: T) {
    if (overridesAllowed) setting.value = value
  }
}
