/*
 * Checks that telemetry bytes the backend fires on the TelemetryModel extension are posted to the
 * OTLP trace endpoint named by a system property, and that an export still in flight is finished
 * when the application exits. A local HTTP server records each request body in a blocking queue,
 * which the tests poll with timeouts. Its handler waits before replying, so an export is still
 * open when exit is requested. After each test the server is stopped and the property is cleared,
 * so a test that sets no endpoint really has none.
 */
package com.jetbrains.thinclient.statistics

import com.jetbrains.rd.ide.model.TelemetryModel
import com.jetbrains.thinclient.TestClient
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class ClientOtlpDataListenerTest {
  private val received = LinkedBlockingQueue<ByteArray>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/v1/traces") { exchange ->
      received.add(exchange.requestBody.readAllBytes())
      Thread.sleep(300)
      exchange.sendResponseHeaders(200, -1)
      exchange.close()
    }
    start()
  }

  @AfterEach
  fun stop() {
    server.stop(0)
    // Without this, the endpoint from one test would leak into the next test run in the same JVM.
    System.clearProperty("otel.exporter.otlp.traces.endpoint")
  }

  @Test
  fun `the host's telemetry goes on to the trace endpoint given, and waits for its export when the client closes`() {
    System.setProperty("otel.exporter.otlp.traces.endpoint", "http://127.0.0.1:${server.address.port}/v1/traces")
    val client = TestClient()
    client.project()
    val model = client.backend.protocol.getOrCreateExtension(TelemetryModel::class, ::TelemetryModel)
    client.onEdt { model.telemetryToClient.fire(byteArrayOf(1, 2, 3)) }
    assertArrayEquals(byteArrayOf(1, 2, 3), received.poll(10, TimeUnit.SECONDS))
    client.onEdt { model.telemetryToClient.fire(byteArrayOf(4)) }
    client.onEdt { client.client.app.exit(true, true, false) }
    // With a zero timeout, poll takes only a body already in the queue, so this passes only if the
    // second export reached the server before this line.
    assertArrayEquals(byteArrayOf(4), received.poll(0, TimeUnit.SECONDS))
    client.stop()
  }

  @Test
  fun `without a trace endpoint the host's telemetry is dropped`() {
    val client = TestClient()
    client.project()
    val model = client.backend.protocol.getOrCreateExtension(TelemetryModel::class, ::TelemetryModel)
    client.onEdt { model.telemetryToClient.fire(byteArrayOf(1)) }
    // Getting null after a full second means no request reached the server at all.
    assertEquals(null, received.poll(1, TimeUnit.SECONDS))
    client.stop()
  }
}
