// Stand-in for the JCEF client, whose served class needs the native engine: it keeps message routers and passes callbacks to its handlers.
package org.cef

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefAuthCallback
import org.cef.callback.CefCallback
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefRequestHandler
import org.cef.handler.CefResourceRequestHandler
import org.cef.misc.BoolRef
import org.cef.network.CefRequest
import java.util.concurrent.CopyOnWriteArrayList

open class CefClient : CefLoadHandler, CefRequestHandler {
  protected val routers: MutableList<CefMessageRouter> = CopyOnWriteArrayList()

  @Volatile
  private var loadHandler: CefLoadHandler? = null

  @Volatile
  private var requestHandler: CefRequestHandler? = null

  /**
   * Here the router is only kept in the list; JCEF's client also registers it with the native side
   * so that pages can call it.
   */
  fun addMessageRouter(messageRouter: CefMessageRouter) {
    routers.add(messageRouter)
  }

  fun removeMessageRouter(messageRouter: CefMessageRouter) {
    routers.remove(messageRouter)
  }

  /**
   * Each call replaces the handler here, while JCEF's client keeps the first handler set and
   * ignores later ones.
   */
  fun addLoadHandler(handler: CefLoadHandler): CefClient = apply { loadHandler = handler }

  fun addRequestHandler(handler: CefRequestHandler): CefClient = apply { requestHandler = handler }

  override fun onLoadingStateChange(browser: CefBrowser, isLoading: Boolean, canGoBack: Boolean, canGoForward: Boolean) {
    loadHandler?.onLoadingStateChange(browser, isLoading, canGoBack, canGoForward)
  }

  override fun onLoadStart(browser: CefBrowser, frame: CefFrame, transitionType: CefRequest.TransitionType) {
    loadHandler?.onLoadStart(browser, frame, transitionType)
  }

  override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
    loadHandler?.onLoadEnd(browser, frame, httpStatusCode)
  }

  override fun onLoadError(browser: CefBrowser, frame: CefFrame, errorCode: CefLoadHandler.ErrorCode, errorText: String, failedUrl: String) {
    loadHandler?.onLoadError(browser, frame, errorCode, errorText, failedUrl)
  }

  override fun onBeforeBrowse(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?, userGesture: Boolean, isRedirect: Boolean): Boolean =
    requestHandler?.onBeforeBrowse(browser, frame, request, userGesture, isRedirect) ?: false

  override fun onOpenURLFromTab(browser: CefBrowser?, frame: CefFrame?, targetUrl: String?, userGesture: Boolean): Boolean =
    requestHandler?.onOpenURLFromTab(browser, frame, targetUrl, userGesture) ?: false

  override fun getResourceRequestHandler(
    browser: CefBrowser?,
    frame: CefFrame?,
    request: CefRequest?,
    isNavigation: Boolean,
    isDownload: Boolean,
    requestInitiator: String?,
    disableDefaultHandling: BoolRef?,
  ): CefResourceRequestHandler? =
    requestHandler?.getResourceRequestHandler(browser, frame, request, isNavigation, isDownload, requestInitiator, disableDefaultHandling)

  override fun getAuthCredentials(browser: CefBrowser?, originUrl: String?, isProxy: Boolean, host: String?, port: Int, realm: String?, scheme: String?, callback: CefAuthCallback?): Boolean =
    requestHandler?.getAuthCredentials(browser, originUrl, isProxy, host, port, realm, scheme, callback) ?: false

  override fun onCertificateError(browser: CefBrowser?, certError: CefLoadHandler.ErrorCode?, requestUrl: String?, callback: CefCallback?): Boolean =
    requestHandler?.onCertificateError(browser, certError, requestUrl, callback) ?: false

  override fun onRenderProcessTerminated(browser: CefBrowser?, status: CefRequestHandler.TerminationStatus?, errorCode: Int, errorString: String?) {
    requestHandler?.onRenderProcessTerminated(browser, status, errorCode, errorString)
  }
}
