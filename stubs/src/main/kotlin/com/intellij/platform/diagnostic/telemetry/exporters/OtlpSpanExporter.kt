// Stand-in for the host platform's OTLP span exporter: posts encoded spans to an endpoint over HTTP.
package com.intellij.platform.diagnostic.telemetry.exporters

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

object OtlpSpanExporter {
  private val client by lazy { HttpClient.newHttpClient() }

  /** Posts spans already encoded by another process (the backend) to the endpoint as they are. */
  suspend fun exportBackendData(endpoint: String, data: ByteArray) {
    val request = HttpRequest.newBuilder(URI(endpoint))
      .header("Content-Type", "application/x-protobuf")
      .POST(HttpRequest.BodyPublishers.ofByteArray(data))
      .build()
    client.send(request, HttpResponse.BodyHandlers.discarding())
  }
}
