/*
 * Serves pages from a loopback HttpServer and has the backend open browsers on them. Each test
 * waits until FrontendCefHost holds a browser under the control's browserId. It then checks that
 * browser's URL and page source, and the navigation and disposal driven from the backend. server
 * and client are instance fields, so JUnit builds fresh ones for each test, and stop shuts both
 * down afterwards.
 */
package com.jetbrains.thinclient.cef

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.BeRdCefBrowser
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import com.sun.net.httpserver.HttpServer
import org.cef.browser.CefBrowser
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress

class BackendBrowserTest {
  /** The web server that the backend's browsers show pages of. */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { exchange ->
      val page = "<html>${exchange.requestURI.path} from the backend</html>".toByteArray()
      // "/missing" answers 404 and every other path 200. The body echoes the path, so "/page.html"
      // gives "<html>/page.html from the backend</html>".
      exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, page.size.toLong())
      exchange.responseBody.use { it.write(page) }
    }
    start()
  }
  private val base = "http://127.0.0.1:${server.address.port}"
  private val client = TestClient()

  @AfterEach
  fun stop() {
    // A delay of 0 closes the server without waiting for open exchanges.
    server.stop(0)
    client.stop()
  }

  /**
   * The visitor passed to getSource may not have run yet when this returns. An unset or empty
   * source gives null, so callers wrap this in waitFor to retry.
   */
  private fun CefBrowser.source(): String? {
    var source: String? = null
    getSource { source = it }
    return source?.takeIf { it.isNotEmpty() }
  }

  /**
   * Waits until the frontend host has registered a browser for the id that the backend's control
   * carries.
   */
  private fun frontendBrowser(control: BeRdCefBrowser) = waitFor { service<FrontendCefHost>().getBrowser(control.browserId) }

  @Test
  fun `a backend browser is created on the frontend with its URL and its page comes through the backend`() {
    client.project()
    val (_, control) = client.onEdt { client.backend.cef.openBrowser("$base/page.html") }
    val browser = frontendBrowser(control as BeRdCefBrowser)
    assertEquals("$base/page.html", browser.cefBrowser.url)
    assertEquals("<html>/page.html from the backend</html>", waitFor { browser.cefBrowser.source() })
    // The control the backend shows is the frontend's browser, and its DevTools action is offered there.
    val view = client.onEdt { control.getView(Lifetime.Eternal) }
    // The backend control's view must be the direct parent of the frontend browser's component.
    assertSame(view, browser.component.parent)
    val context = DataManager.getInstance().getDataContext(browser.component)
    val devTools = ActionManager.getInstance().getAction("FrontendCefOpenDevTools")!!
    // The event's data context comes from the browser component, so update judges the action
    // against that browser.
    val event = AnActionEvent(context, devTools.templatePresentation.clone(), "test")
    client.onEdt { devTools.update(event) }
    assertTrue(event.presentation.isEnabledAndVisible)
  }

  @Test
  fun `the backend's navigation reaches the frontend, and a browser the backend closes goes away there`() {
    client.project()
    // A nested lifetime lets the test end this one browser alone; terminating it closes the
    // browser on the backend.
    val browserLifetime = Lifetime.Eternal.createNested()
    val (backendBrowser, control) = client.onEdt { client.backend.cef.openBrowser("$base/first.html", browserLifetime) }
    val browser = frontendBrowser(control as BeRdCefBrowser)
    waitFor { browser.cefBrowser.source() }
    client.onEdt { backendBrowser.loadURL("$base/second.html") }
    // The "second" check keeps waitFor from stopping early on the first page's source, which may
    // still be shown.
    assertEquals("<html>/second.html from the backend</html>", waitFor { browser.cefBrowser.source()?.takeIf { "second" in it } })
    assertEquals("$base/second.html", backendBrowser.cefBrowser.url)

    client.onEdt { browserLifetime.terminate() }
    // Disposal reaches the frontend after terminate returns, so this waits until the host no
    // longer finds the id.
    waitFor { (service<FrontendCefHost>().getBrowser(control.browserId) == null).takeIf { it } }
    assertNull(client.onEdt { service<FrontendCefHost>().getBrowser(control.browserId) })
  }
}
