// Stand-in for the host platform's span helper: the operation runs inside a started span.
package com.intellij.platform.diagnostic.telemetry.helpers

import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanBuilder

inline fun <T> SpanBuilder.use(operation: (Span) -> T): T {
  val span = startSpan()
  // This stub does not record an exception on the span. The platform's helper records it and marks
  // the span as an error.
  try {
    return span.makeCurrent().use { operation(span) }
  }
  finally {
    span.end()
  }
}
