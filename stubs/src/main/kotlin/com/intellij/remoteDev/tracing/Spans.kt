// Stand-in for the host platform's tracing of remote-development requests: the tracer, the clock
// that request timestamps use, and spans around a step.
package com.intellij.remoteDev.tracing

import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context

fun rdctTracer(): Tracer = TelemetryManager.getTracer(RDCT)

/** Nanoseconds since the epoch, the clock both sides stamp requests and responses with. */
val currentTime: Long get() = System.currentTimeMillis() * 1_000_000 + System.nanoTime() % 1_000_000

/** This side's time moved by the difference between the two sides' clocks. */
fun currentTimeWithAdjustment(delta: Long): Long = currentTime - delta

/** The timing of a response stamped by the other side at [timestamp]. */
class RequestTelemetryData(val timestamp: Long) {
  /** How far this side's clock is ahead of the stamp. */
  val delta: Long = currentTime - timestamp
}

/** Runs the action inside a span of the given kind under the parent context. */
inline fun <T> withSpan(name: String, kind: SpanKind, parent: Context, action: () -> T): T {
  val span = rdctTracer().spanBuilder(name).setSpanKind(kind).setParent(parent).startSpan()
  try {
    return action()
  }
  finally {
    span.end()
  }
}
