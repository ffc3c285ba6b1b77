package com.intellij.platform.frontend.split.connection.config

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Settings of the client's connection, each with its default.
 */
object ClientConnectionConfiguration {
  class Value<T>(val defaultValue: T) {
    @Volatile
    var value: T = defaultValue
  }

  /**
   * How long a network latency that the launching app reported stays fresh.
   */
  val diagnosticServiceStaleNetworkLatencyValueTimeout: Value<Duration> = Value(10.seconds)
}
