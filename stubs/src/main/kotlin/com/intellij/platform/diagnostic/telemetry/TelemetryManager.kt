// Stand-in for the host platform's telemetry: tracers come from the OpenTelemetry API, which
// records nothing unless an SDK is installed.
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.metrics.Meter
import io.opentelemetry.api.trace.Tracer

class Scope(val name: String, val parent: Scope? = null)

object TelemetryManager {
  @JvmStatic
  fun getTracer(scope: Scope): Tracer = GlobalOpenTelemetry.getTracer(scope.name)

  @JvmStatic
  fun getMeter(scope: Scope): Meter = GlobalOpenTelemetry.getMeter(scope.name)

  @JvmStatic
  fun getInstance(): TelemetryManager = this

  /** Writes out the metrics gathered so far; the API records none here, so there is nothing to write. */
  suspend fun forceFlushMetrics() {}
}
