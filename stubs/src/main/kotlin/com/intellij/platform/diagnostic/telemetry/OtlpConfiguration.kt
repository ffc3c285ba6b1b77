// Stand-in for the host platform's OpenTelemetry export settings: where traces go, if anywhere.
package com.intellij.platform.diagnostic.telemetry

object OtlpConfiguration {
  /** The OTLP endpoint for traces given at the start (system property "otel.exporter.otlp.traces.endpoint"), else null. */
  @JvmStatic
  fun getTraceEndpoint(): String? = System.getProperty("otel.exporter.otlp.traces.endpoint")?.takeIf { it.isNotBlank() }
}
