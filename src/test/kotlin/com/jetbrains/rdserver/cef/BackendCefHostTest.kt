/*
 * Tests the backend's CEF bridge with a real TestClient and a local HTTP server that answers any
 * path with "<html>path</html>". Browsers are opened on the test backend and checked on the
 * frontend through FrontendCefHost and page source, and on the backend through cefModel and host
 * handlers. The tests cover query routing through message routers, a resource streamed in pieces,
 * load events relayed to the host, binding browsers only while a controller is connected, and a
 * host-made JBCefBrowser exposing its HTML. The server and client are made per test instance and
 * stopped after each test, server first.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.ide.model.uiautomation.BeCefBrowserControl
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.BeRdCefBrowser
import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import com.jetbrains.rd.ide.model.cefModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.CefBrowserConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.cef.FrontendCefHost
import com.jetbrains.thinclient.connection.ForceDisconnectService
import com.jetbrains.thinclient.waitFor
import com.sun.net.httpserver.HttpServer
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.handler.CefResourceRequestHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.misc.BoolRef
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

class BackendCefHostTest {
  /**
   * Port 0 lets the system pick a free port on the loopback address, and a backlog of 0 means the
   * system default.
   */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { exchange ->
      val page = "<html>${exchange.requestURI.path}</html>".toByteArray()
      exchange.sendResponseHeaders(200, page.size.toLong())
      exchange.responseBody.use { it.write(page) }
    }
    start()
  }
  private val base = "http://127.0.0.1:${server.address.port}"
  private val client = TestClient()

  @AfterEach
  fun stop() {
    server.stop(0)
    client.stop()
  }

  /** The page the frontend shows for the control; call on the UI thread. */
  private fun frontendSource(control: BeRdCefBrowser): String? {
    // getSource hands the text to a callback, and the value is read right after the call. Null
    // comes back if the callback has not run yet or gave an empty page, so callers poll with
    // waitFor.
    var source: String? = null
    service<FrontendCefHost>().getBrowser(control.browserId)?.cefBrowser?.getSource { source = it }
    return source?.takeIf { it.isNotEmpty() }
  }

  @Test
  fun `the frontend's queries are answered by the host's message router handlers`() {
    client.project()
    val handler = object : CefMessageRouterHandlerAdapter() {
      // Returning true claims the request and answers it through the callback. Returning false
      // leaves it unclaimed, which the frontend sees as failure code -1 with no message.
      override fun onQuery(browser: CefBrowser, frame: CefFrame, queryId: Long, request: String, persistent: Boolean, callback: CefQueryCallback): Boolean =
        when (request) {
          "ping" -> true.also { callback.success("pong") }
          "fail" -> true.also { callback.failure(42, "failed on the host") }
          else -> false
        }
    }
    val (_, control) = client.onEdt { client.backend.cef.openBrowser("$base/page.html", queryHandler = handler) }
    val model = client.backend.protocol.cefModel.browsers[(control as BeRdCefBrowser).browserId]!!
    assertEquals("cefQuery", model.messageRouters.single().queryFunction)
    val frame = RdCefFrame("main", "", "$base/page.html", true, true, null)
    fun query(routerId: Int, request: String): RdCefQueryResponse {
      val result = model.query.start(Lifetime.Eternal, RdCefQuery(routerId, frame, 1, request, false)).result
      // The task itself succeeds, and a query's own failure comes back inside it as
      // RdCefQueryFailure.
      return (waitFor { result.valueOrNull } as RdTaskResult.Success).value
    }
    assertEquals(RdCefQuerySuccess("pong"), query(1, "ping"))
    assertEquals(RdCefQueryFailure(42, "failed on the host"), query(1, "fail"))
    assertEquals(RdCefQueryFailure(-1, null), query(1, "unknown"))
    // Router 1 is the browser's router. No router has id 7, so the host reports that instead of
    // calling a handler.
    assertEquals(RdCefQueryFailure(-1, "No message router found with id=7"), query(7, "ping"))
  }

  @Test
  fun `a resource that a host handler serves reaches the frontend's page in pieces`() {
    client.project()
    val (browser, control) = client.onEdt { client.backend.cef.openBrowser("$base/first.html") }
    // Waits for the first page so the frontend browser is up before the host's request handler is
    // added.
    waitFor { frontendSource(control as BeRdCefBrowser) }
    // Larger than the pieces (16 KB) the frontend asks for.
    val page = (1..4000).joinToString("\n") { "line $it" }
    browser.jbCefClient.addRequestHandler(object : CefRequestHandlerAdapter() {
      override fun getResourceRequestHandler(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?, isNavigation: Boolean,
                                             isDownload: Boolean, requestInitiator: String?, disableDefaultHandling: BoolRef?): CefResourceRequestHandler =
        object : CefResourceRequestHandlerAdapter() {
          override fun getResourceHandler(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?): CefResourceHandler = PageHandler(page.toByteArray())
        }
    }, browser.cefBrowser)
    client.onEdt { browser.loadURL("$base/served-by-the-host.html") }
    // The frontend's source must equal the whole page, and its start with "line" rules out the
    // earlier first.html.
    assertEquals(page, waitFor { frontendSource(control as BeRdCefBrowser)?.takeIf { it.startsWith("line") } })
  }

  @Test
  fun `the host hears the frontend's load events, and binds browsers only while a controller is connected`() {
    client.project()
    val (browser, control) = client.onEdt { client.backend.cef.openBrowser("$base/first.html") }
    waitFor { frontendSource(control as BeRdCefBrowser) }
    val events = CopyOnWriteArrayList<String>()
    // The host's load handler records each load end and error as text for the test to wait on.
    browser.jbCefClient.addLoadHandler(object : CefLoadHandlerAdapter() {
      override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
        events.add("end ${frame.url} $httpStatusCode")
      }

      override fun onLoadError(browser: CefBrowser, frame: CefFrame, errorCode: CefLoadHandler.ErrorCode, errorText: String, failedUrl: String) {
        events.add("error $failedUrl")
      }
    }, browser.cefBrowser)
    client.onEdt { browser.loadURL("$base/second.html") }
    assertEquals("end $base/second.html 200", waitFor { events.firstOrNull { "second" in it } })
    // Opening and closing a ServerSocket yields a free port with nothing listening, so the load
    // ends in an error event.
    val closedPort = ServerSocket(0).use { it.localPort }
    client.onEdt { browser.loadURL("http://127.0.0.1:$closedPort/gone.html") }
    assertEquals("error http://127.0.0.1:$closedPort/gone.html", waitFor { events.firstOrNull { "gone" in it } })

    // A forced disconnect ends the controller session, and the test waits until none remains
    // before opening another browser.
    client.onEdt { ForceDisconnectService.getInstance().disconnect.fire(Unit) }
    client.terminalState()
    waitFor { ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).isEmpty().takeIf { it } }
    val (_, unbound) = client.onEdt { client.backend.cef.openBrowser("$base/third.html") }
    // With no controller, the new browser is not bound, shown by browserId -1.
    assertEquals(-1, (unbound as BeRdCefBrowser).browserId)
  }

  @Test
  fun `a browser of the host's own shows the controller its page's HTML`() {
    client.project()
    val browser = client.onEdt { JBCefBrowser("$base/own.html") }
    // The converter is applied before the browser is created, and its html value fills in once the
    // page loads.
    val control = client.onEdt { CefBrowserConverter().convert(browser.component as JBCefBrowser.MyPanel, TrackOptions(), Lifetime.Eternal) }
    client.onEdt { browser.createImmediately() }
    assertEquals("<html>/own.html</html>", waitFor { (control as BeCefBrowserControl).html.value?.takeIf { it.isNotEmpty() } })
  }

  /** Serves the page in pieces of at most the size asked for, waiting for a callback before the first. */
  private class PageHandler(private val page: ByteArray) : CefResourceHandlerAdapter() {
    /**
     * Bytes already sent, kept between readResponse calls.
     */
    private var offset = 0

    /**
     * Continues at once and returns true to take the request.
     */
    override fun processRequest(request: CefRequest, callback: CefCallback): Boolean = true.also { callback.Continue() }

    override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
      response.status = 200
      response.mimeType = "text/html"
      // The full length is announced before any piece is sent.
      responseLength.set(page.size)
    }

    override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
      // Returning false ends the response once every byte is sent.
      if (offset == page.size) return false
      // If asked for 16384 bytes each time, 38892 bytes go out as 16384, 16384 and 6124, and the
      // next call returns false.
      val count = minOf(bytesToRead, page.size - offset)
      System.arraycopy(page, offset, dataOut, 0, count)
      offset += count
      bytesRead.set(count)
      return true
    }
  }
}
