// Stand-in for the host platform's browser component: the application, a client that dispatches per browser, and the browser component.
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefSchemeHandlerFactory
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefRequestHandler
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceRequestHandler
import org.cef.misc.BoolRef
import org.cef.network.CefRequest
import java.awt.BorderLayout
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

/** Serves the resources of one URL scheme. */
interface JBCefCustomSchemeHandlerFactory : CefSchemeHandlerFactory {
  val schemeName: String
}

class JBCefApp private constructor() {
  fun createClient(): JBCefClient = JBCefClient(CefClient())

  fun createMessageRouter(config: CefMessageRouter.CefMessageRouterConfig?): CefMessageRouter = CefEngineMessageRouter(config)

  companion object {
    private val instance = JBCefApp()
    private val schemeHandlerFactories = ExtensionPointName<JBCefCustomSchemeHandlerFactory>("com.intellij.jcef.customSchemeHandlerFactory")

    /** The engine stand-in runs everywhere. */
    @JvmStatic
    fun isSupported(): Boolean = true

    @JvmStatic
    fun getInstance(): JBCefApp = instance

    @JvmStatic
    fun getCefCustomSchemeHandlerFactories(): List<JBCefCustomSchemeHandlerFactory> = schemeHandlerFactories.extensionList
  }
}

class JBCefClient internal constructor(val cefClient: CefClient) : Disposable {
  private val loadHandlers = ConcurrentHashMap<CefBrowser, MutableList<CefLoadHandler>>()
  private val requestHandlers = ConcurrentHashMap<CefBrowser, MutableList<CefRequestHandler>>()

  init {
    cefClient.addLoadHandler(object : CefLoadHandler {
      override fun onLoadingStateChange(browser: CefBrowser, isLoading: Boolean, canGoBack: Boolean, canGoForward: Boolean) =
        loadHandlers(browser).forEach { it.onLoadingStateChange(browser, isLoading, canGoBack, canGoForward) }

      override fun onLoadStart(browser: CefBrowser, frame: CefFrame, transitionType: CefRequest.TransitionType) =
        loadHandlers(browser).forEach { it.onLoadStart(browser, frame, transitionType) }

      override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) =
        loadHandlers(browser).forEach { it.onLoadEnd(browser, frame, httpStatusCode) }

      override fun onLoadError(browser: CefBrowser, frame: CefFrame, errorCode: CefLoadHandler.ErrorCode, errorText: String, failedUrl: String) =
        loadHandlers(browser).forEach { it.onLoadError(browser, frame, errorCode, errorText, failedUrl) }
    })
    cefClient.addRequestHandler(object : CefRequestHandlerAdapter() {
      /** Any handler may cancel the navigation; each hears of it. */
      override fun onBeforeBrowse(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?, userGesture: Boolean, isRedirect: Boolean): Boolean =
        requestHandlers(browser).map { it.onBeforeBrowse(browser, frame, request, userGesture, isRedirect) }.any { it }

      override fun getResourceRequestHandler(
        browser: CefBrowser?, frame: CefFrame?, request: CefRequest?, isNavigation: Boolean, isDownload: Boolean,
        requestInitiator: String?, disableDefaultHandling: BoolRef?,
      ): CefResourceRequestHandler? = requestHandlers(browser).firstNotNullOfOrNull {
        it.getResourceRequestHandler(browser, frame, request, isNavigation, isDownload, requestInitiator, disableDefaultHandling)
      }
    })
  }

  private fun loadHandlers(browser: CefBrowser?): List<CefLoadHandler> = browser?.let { loadHandlers[it] }.orEmpty()

  private fun requestHandlers(browser: CefBrowser?): List<CefRequestHandler> = browser?.let { requestHandlers[it] }.orEmpty()

  fun addLoadHandler(handler: CefLoadHandler, browser: CefBrowser): JBCefClient = apply {
    loadHandlers.computeIfAbsent(browser) { CopyOnWriteArrayList() }.add(handler)
  }

  fun removeLoadHandler(handler: CefLoadHandler, browser: CefBrowser): JBCefClient = apply { loadHandlers[browser]?.remove(handler) }

  fun addRequestHandler(handler: CefRequestHandler, browser: CefBrowser): JBCefClient = apply {
    requestHandlers.computeIfAbsent(browser) { CopyOnWriteArrayList() }.add(handler)
  }

  /**
   * Only forgets the handlers and leaves the wrapped CEF client open, unlike the platform's
   * client, which disposes that client too.
   */
  override fun dispose() {
    loadHandlers.clear()
    requestHandlers.clear()
  }
}

/**
 * A browser component. Made with a URL, it runs an engine browser of its own client, created when it
 * is first shown or asked to be created at once; made with a client and a browser, it shows that one.
 */
open class JBCefBrowser(val jbCefClient: JBCefClient, val cefBrowser: CefBrowser) : Disposable {
  constructor(url: String) : this(JBCefApp.getInstance().createClient(), url)

  private constructor(client: JBCefClient, url: String) : this(client, CefEngineBrowser(client.cefClient, url))

  val component: JComponent = MyPanel(this)

  /** The component of a browser: it leads back to the browser. */
  class MyPanel(val jbCefBrowser: JBCefBrowser) : JPanel(BorderLayout()) {
    init {
      add(jbCefBrowser.cefBrowser.uiComponent, BorderLayout.CENTER)
    }

    override fun addNotify() {
      super.addNotify()
      jbCefBrowser.createImmediately()
    }
  }

  fun loadURL(url: String) = cefBrowser.loadURL(url)

  fun createImmediately() = cefBrowser.createImmediately()

  fun openDevtools() = cefBrowser.openDevTools()

  /**
   * Disposes the client even when it was passed in with the browser, unlike the platform's
   * browser, which disposes only a client it created itself.
   */
  override fun dispose() {
    cefBrowser.close(true)
    jbCefClient.dispose()
  }
}
