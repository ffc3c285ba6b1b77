/*
 * Keeps an application service registry that maps browser ids to frontend browsers. ModelListener
 * views the protocol's browser map and creates a FrontendCefBrowser for each entry using that
 * entry's lifetime, then registers it. When the entry's lifetime ends, the id is removed again.
 * CefBrowserView reads this registry by id.
 */
package com.jetbrains.thinclient.cef

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.CefModel
import com.jetbrains.rd.ide.model.RdCefBrowser
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

@Service
class FrontendCefHost {
  /**
   * Keyed by backend browser id; registering a second browser under the same id replaces the
   * first.
   */
  private val browsers = mutableMapOf<Int, JBCefBrowser>()

  private fun registerBrowser(lifetime: Lifetime, bid: Int, browser: FrontendCefBrowser) {
    frontendCefHostLog.debug { "bid=$bid: registering browser" }
    browsers[bid] = browser
    lifetime.onTermination {
      browsers.remove(bid)
      frontendCefHostLog.debug { "bid=$bid: de-registered browser" }
    }
  }

  /**
   * Returns null when the id was never registered or its lifetime has already ended.
   */
  @RequiresEdt
  fun getBrowser(browserId: Int): JBCefBrowser? = browsers[browserId]

  internal class ModelListener : RootExtListener<CefModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: CefModel) {
      // When JCEF is unsupported nothing is created or registered, so every lookup by id returns
      // null.
      if (JBCefApp.isSupported()) {
        model.browsers.view(lifetime) { browserLifetime, bid, model: RdCefBrowser ->
          FrontendCefBrowser(model, bid, browserLifetime).also {
            service<FrontendCefHost>().registerBrowser(browserLifetime, bid, it)
          }
        }
      } else {
        frontendCefHostLog.warn("JCEF isn't supported locally, backend component mapping is disabled")
      }
    }
  }
}
