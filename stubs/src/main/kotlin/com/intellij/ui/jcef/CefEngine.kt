// Stand-in for the browser engine's native part: it loads a page's main resource through its client and keeps its text; no scripts, no painting.
package com.intellij.ui.jcef

import com.intellij.openapi.diagnostic.Logger
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefDevToolsClient
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefCallback
import org.cef.callback.CefPdfPrintCallback
import org.cef.callback.CefRunFileDialogCallback
import org.cef.callback.CefStringVisitor
import org.cef.handler.CefDialogHandler
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefMessageRouterHandler
import org.cef.handler.CefRenderHandler
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.handler.CefWindowHandler
import org.cef.misc.BoolRef
import org.cef.misc.CefPdfPrintSettings
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefPostData
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.awt.Component
import java.awt.Point
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLConnection
import java.util.Vector
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.swing.JPanel

private val LOG = Logger.getInstance(CefEngineBrowser::class.java)
private val browserIds = AtomicInteger()
private val requestIds = AtomicLong()

internal class CefEngineBrowser(private val client: CefClient, @Volatile private var url: String) : CefBrowser {
  private val id = browserIds.incrementAndGet()
  private val frame = CefEngineFrame(this)
  private val loader = Executors.newSingleThreadExecutor { Thread(it, "Browser engine $id").apply { isDaemon = true } }
  private val canvas = JPanel()

  @Volatile
  private var created = false

  @Volatile
  private var loading = false

  @Volatile
  private var source: String? = null

  @Volatile
  private var zoomLevel = 0.0

  override fun createImmediately() {
    if (created) return
    created = true
    load(CefRequest.TransitionType.TT_EXPLICIT)
  }

  override fun loadURL(url: String) {
    this.url = url
    if (created) load(CefRequest.TransitionType.TT_EXPLICIT)
  }

  override fun reload() {
    if (created) load(CefRequest.TransitionType.TT_RELOAD)
  }

  // Does the same as a plain reload, unlike CEF, whose variant bypasses the cache.
  override fun reloadIgnoreCache() = reload()

  private fun load(transitionType: CefRequest.TransitionType) {
    if (!loader.isShutdown) loader.execute { navigate(url, transitionType) }
  }

  /** Loads the URL's main resource through the client, as the engine does for a navigation. */
  private fun navigate(url: String, transitionType: CefRequest.TransitionType) {
    val request = CefEngineRequest(url, transitionType)
    if (client.onBeforeBrowse(this, frame, request, false, false)) return
    loading = true
    client.onLoadingStateChange(this, true, false, false)
    client.onLoadStart(this, frame, transitionType)
    val disableDefaultHandling = BoolRef()
    val handler = client.getResourceRequestHandler(this, frame, request, true, false, null, disableDefaultHandling)
      ?.getResourceHandler(this, frame, request)
      ?: if (disableDefaultHandling.get()) null else CefEngineFetch()
    val response = CefEngineResponse()
    val content = ByteArrayOutputStream()
    val loaded = handler != null && CefEngineCallback().let { handler.processRequest(request, it) && it.await() } && run {
      handler.getResponseHeaders(response, IntRef(), StringRef())
      val buffer = ByteArray(16 * 1024)
      while (true) {
        val bytesRead = IntRef(0)
        val callback = CefEngineCallback()
        if (!handler.readResponse(buffer, buffer.size, bytesRead, callback)) break
        if (bytesRead.get() > 0) content.write(buffer, 0, bytesRead.get())
        else if (!callback.await()) break
      }
      response.status >= 0
    }
    if (loaded) {
      source = content.toString(Charsets.UTF_8)
      client.onLoadEnd(this, frame, response.status)
    }
    else {
      handler?.cancel()
      client.onLoadError(this, frame, CefLoadHandler.ErrorCode.ERR_FAILED, "The resource could not be loaded", url)
    }
    loading = false
    client.onLoadingStateChange(this, false, false, false)
  }

  override fun getSource(visitor: CefStringVisitor) = visitor.visit(source ?: "")
  // Gives the page source, unlike CEF, where the visitor of this call receives the frame's display
  // text rather than its markup.
  override fun getText(visitor: CefStringVisitor) = getSource(visitor)
  override fun getURL(): String = url
  override fun isLoading(): Boolean = loading
  override fun hasDocument(): Boolean = source != null
  override fun getIdentifier(): Int = id
  override fun getClient(): CefClient = client
  override fun getUIComponent(): Component = canvas
  override fun getMainFrame(): CefFrame = frame
  override fun getFocusedFrame(): CefFrame = frame
  override fun getFrameByIdentifier(identifier: String?): CefFrame? = frame.takeIf { it.identifier == identifier }
  override fun getFrameByName(name: String?): CefFrame? = frame.takeIf { it.name == name }
  override fun getFrameIdentifiers(): Vector<String> = Vector(listOf(frame.identifier))
  override fun getFrameNames(): Vector<String> = Vector(listOf(frame.name))
  // Always one, as this stub keeps only a main frame, whereas CEF also counts the page's
  // subframes.
  override fun getFrameCount(): Int = 1
  override fun close(force: Boolean) {
    loader.shutdownNow()
  }

  override fun getZoomLevel(): Double = zoomLevel
  override fun setZoomLevel(zoomLevel: Double) {
    this.zoomLevel = zoomLevel
  }

  /** No history is kept: only the current page. */
  override fun canGoBack(): Boolean = false
  override fun goBack() {}
  override fun canGoForward(): Boolean = false
  override fun goForward() {}
  // Does nothing, so a load already running goes on to its end, unlike CEF, where this stops
  // loading the page.
  override fun stopLoad() {}
  override fun isPopup(): Boolean = false
  override fun loadRequest(request: CefRequest) = loadURL(request.url)

  /** No script engine runs here. */
  override fun executeJavaScript(code: String?, url: String?, line: Int) = LOG.debug("Script not run: $code")

  override fun getRenderHandler(): CefRenderHandler? = null
  override fun getWindowHandler(): CefWindowHandler? = null
  override fun viewSource() {}
  override fun setCloseAllowed() {}
  override fun doClose(): Boolean = true
  override fun onBeforeClose() {}
  override fun setFocus(enable: Boolean) {}
  override fun setWindowVisibility(visible: Boolean) {}
  // The callback is never called, unlike CEF, which calls it when the dialog is dismissed.
  override fun runFileDialog(mode: CefDialogHandler.FileDialogMode?, title: String?, defaultFilePath: String?, acceptFilters: Vector<String>?, selectedAcceptFilter: Int, callback: CefRunFileDialogCallback?) {}
  override fun startDownload(url: String?) {}
  // Nothing is printed, unlike CEF, which prints the page.
  override fun print() {}
  // No file is written and the callback is never called, unlike CEF, which writes the PDF and then
  // reports the result through the callback.
  override fun printToPDF(path: String?, settings: CefPdfPrintSettings?, callback: CefPdfPrintCallback?) {}
  // No search is run, unlike CEF, which searches the page's text.
  override fun find(searchText: String?, forward: Boolean, matchCase: Boolean, findNext: Boolean) {}
  override fun stopFinding(clearSelection: Boolean) {}
  override fun openDevTools() = LOG.info("Developer tools are not available: the browser engine does not run here")
  override fun openDevTools(inspectAt: Point?) = openDevTools()
  override fun closeDevTools() {}
  // Always null, unlike JCEF, which gives a client for sending developer tools protocol messages.
  override fun getDevToolsClient(): CefDevToolsClient? = null
  override fun replaceMisspelling(word: String?) {}
  // Always fails, unlike JCEF, which completes the future with an image of the rendered page.
  override fun createScreenshot(nativeResolution: Boolean): CompletableFuture<BufferedImage> =
    CompletableFuture.failedFuture(UnsupportedOperationException("Nothing is painted here"))
  // The rate given is dropped and 0 always comes back, unlike JCEF, which keeps the rate set for a
  // windowless browser.
  override fun setWindowlessFrameRate(frameRate: Int) {}
  override fun getWindowlessFrameRate(): CompletableFuture<Int> = CompletableFuture.completedFuture(0)
}

/** The one frame of an engine browser. */
private class CefEngineFrame(private val browser: CefBrowser) : CefFrame {
  override fun dispose() {}
  override fun getIdentifier(): String = "main"
  override fun getURL(): String = browser.url
  override fun getName(): String = ""
  override fun isMain(): Boolean = true
  override fun isValid(): Boolean = true
  override fun isFocused(): Boolean = true
  override fun getParent(): CefFrame? = null
  override fun executeJavaScript(code: String?, url: String?, line: Int) = browser.executeJavaScript(code, url, line)
  override fun undo() {}
  override fun redo() {}
  override fun cut() {}
  override fun copy() {}
  override fun paste() {}
  override fun selectAll() {}
}

/** The engine's own loading of a URL. */
private class CefEngineFetch : CefResourceHandlerAdapter() {
  private lateinit var connection: URLConnection

  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    connection = try {
      URI(request.url).toURL().openConnection().apply { connect() }
    }
    catch (_: Exception) {
      return false
    }
    callback.Continue()
    return true
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    response.status = (connection as? HttpURLConnection)?.let { runCatching { it.responseCode }.getOrDefault(-1) } ?: 200
    response.mimeType = connection.contentType?.substringBefore(';')
    responseLength.set(connection.contentLength)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    val read = runCatching { ((connection as? HttpURLConnection)?.takeIf { it.responseCode >= 400 }?.errorStream ?: connection.getInputStream()).read(dataOut, 0, bytesToRead) }.getOrDefault(-1)
    if (read <= 0) return false
    bytesRead.set(read)
    return true
  }
}

/** Waits for a resource handler to go on or to give up. */
private class CefEngineCallback : CefCallback {
  private val result = CompletableFuture<Boolean>()

  override fun Continue() {
    result.complete(true)
  }

  override fun cancel() {
    result.complete(false)
  }

  fun await(): Boolean = try {
    result.get(30, TimeUnit.SECONDS)
  }
  catch (_: Exception) {
    false
  }
}

/** A navigation's GET request of a URL. */
private class CefEngineRequest(private var url: String, private val transitionType: TransitionType) : CefRequest() {
  private val id = requestIds.incrementAndGet()
  private val headers = LinkedHashMap<String, String>()
  private var method = "GET"

  override fun dispose() {}
  override fun getIdentifier(): Long = id
  override fun isReadOnly(): Boolean = false
  override fun getURL(): String = url
  override fun setURL(url: String) {
    this.url = url
  }

  override fun getMethod(): String = method
  override fun setMethod(method: String) {
    this.method = method
  }

  override fun setReferrer(url: String?, policy: ReferrerPolicy?) {}
  override fun getReferrerURL(): String? = null
  override fun getReferrerPolicy(): ReferrerPolicy = ReferrerPolicy.REFERRER_POLICY_DEFAULT
  override fun getPostData(): CefPostData? = null
  override fun setPostData(postData: CefPostData?) {}
  override fun getHeaderByName(name: String): String? = headers[name]
  override fun setHeaderByName(name: String, value: String, overwrite: Boolean) {
    if (overwrite || name !in headers) headers[name] = value
  }

  override fun getHeaderMap(headerMap: MutableMap<String, String>) = headerMap.putAll(headers)
  override fun setHeaderMap(headerMap: MutableMap<String, String>) {
    headers.clear()
    headers.putAll(headerMap)
  }

  override fun set(url: String, method: String, postData: CefPostData?, headerMap: MutableMap<String, String>) {
    this.url = url
    this.method = method
    setHeaderMap(headerMap)
  }

  override fun getFlags(): Int = 0
  override fun setFlags(flags: Int) {}
  override fun getFirstPartyForCookies(): String? = null
  override fun setFirstPartyForCookies(url: String?) {}
  override fun getResourceType(): ResourceType = ResourceType.RT_MAIN_FRAME
  override fun getTransitionType(): TransitionType = transitionType
}

/** What a resource handler tells of the response. */
private class CefEngineResponse : CefResponse() {
  private var error: CefLoadHandler.ErrorCode? = null
  private var status = -1
  private var statusText: String? = null
  private var mimeType: String? = null
  private val headers = LinkedHashMap<String, String>()

  override fun dispose() {}
  override fun isReadOnly(): Boolean = false
  override fun getError(): CefLoadHandler.ErrorCode? = error
  override fun setError(errorCode: CefLoadHandler.ErrorCode?) {
    error = errorCode
  }

  override fun getStatus(): Int = status
  override fun setStatus(status: Int) {
    this.status = status
  }

  override fun getStatusText(): String? = statusText
  override fun setStatusText(statusText: String?) {
    this.statusText = statusText
  }

  override fun getMimeType(): String? = mimeType
  override fun setMimeType(mimeType: String?) {
    this.mimeType = mimeType
  }

  override fun getHeaderByName(name: String): String? = headers[name]
  override fun setHeaderByName(name: String, value: String?, overwrite: Boolean) {
    if (value == null) headers.remove(name) else if (overwrite || name !in headers) headers[name] = value
  }

  override fun getHeaderMap(headerMap: MutableMap<String, String>) = headerMap.putAll(headers)
  override fun setHeaderMap(headerMap: MutableMap<String, String>) {
    headers.clear()
    headers.putAll(headerMap)
  }
}

/** Keeps the handlers of the page's queries; with no script engine, no page sends one here. */
internal class CefEngineMessageRouter(config: CefMessageRouterConfig?) : CefMessageRouter(config) {
  private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()

  override fun dispose() = handlers.clear()

  override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
    if (first) handlers.add(0, handler) else handlers.add(handler)
    return true
  }

  override fun removeHandler(handler: CefMessageRouterHandler): Boolean = handlers.remove(handler)

  override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {}
}
