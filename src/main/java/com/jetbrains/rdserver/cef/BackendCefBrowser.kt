/*
 * Stands in, on the host, for a browser that the controller's frontend renders. BackendCefBrowser
 * is bound lazily: bindIfNeeded gets an id from BackendCefHost, and toModel builds the
 * RdCefBrowser model that carries the url, the message routers, resource requests and commands.
 * The id and the model are each held only while their lifetime lasts. Calls from host code become
 * commands fired on the model. Load and navigation events from the frontend update the cached
 * state (loading flags, main frame, url) and are passed on to the BackendCefClient's handlers,
 * while operations that need the rendered page log a warning or return a neutral value.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.framework.createBackgroundScheduler
import com.jetbrains.rd.ide.model.RdCefBrowser
import com.jetbrains.rd.ide.model.RdCefEvent
import com.jetbrains.rd.ide.model.RdCefExecuteJavaScriptCommand
import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefLoadUrlCommand
import com.jetbrains.rd.ide.model.RdCefOnBeforeBrowseEvent
import com.jetbrains.rd.ide.model.RdCefOnLoadEndEvent
import com.jetbrains.rd.ide.model.RdCefOnLoadErrorEvent
import com.jetbrains.rd.ide.model.RdCefOnLoadStartEvent
import com.jetbrains.rd.ide.model.RdCefOnLoadingStateChangeEvent
import com.jetbrains.rd.ide.model.RdCefReloadCommand
import com.jetbrains.rd.util.lifetime.Lifetime
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefDevToolsClient
import org.cef.browser.CefFrame
import org.cef.callback.CefPdfPrintCallback
import org.cef.callback.CefRunFileDialogCallback
import org.cef.callback.CefStringVisitor
import org.cef.handler.CefDialogHandler
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefRenderHandler
import org.cef.handler.CefWindowHandler
import org.cef.misc.CefPdfPrintSettings
import org.cef.network.CefRequest
import java.awt.Component
import java.awt.Point
import java.awt.image.BufferedImage
import java.util.Vector
import java.util.concurrent.CompletableFuture
import javax.swing.JPanel

/**
 * The client of the host's browsers: it keeps the message routers that answer their pages' queries.
 */
class BackendCefClient : CefClient() {
  /**
   * Computed on each read, so routers added or removed later show up; routers of any other kind on
   * the client are skipped.
   */
  internal val messageRouters: List<BackendCefMessageRouter>
    get() = routers.filterIsInstance<BackendCefMessageRouter>()
}

/**
 * A browser of the host's UI that the controller shows: the controller's frontend loads its pages,
 * asking this host for their resources and for the answers to their queries; navigation goes to the
 * frontend as commands, and the frontend's load events come back to this browser's client. Nothing
 * renders here, so what only the page itself could do is not supported on the host.
 */
class BackendCefBrowser(
  private val client: BackendCefClient,
  @Volatile private var url: String,
  val lifetime: Lifetime,
  private val createImmediately: Boolean = false,
) : CefBrowser {
  /**
   * An empty panel handed out as the UI component; nothing is drawn into it on this side.
   */
  private val component = JPanel()

  /** The controller's browser id and the model it shows this browser from, while this browser is bound. */
  @Volatile
  private var id: Int? = null

  /**
   * Null while unbound, and then loadURL, reload and executeJavaScript send nothing; only the url
   * field keeps the last loadURL target.
   */
  @Volatile
  private var model: RdCefBrowser? = null

  /**
   * Mirrored from the last loading-state event; false until the frontend sends one, like the two
   * flags below.
   */
  @Volatile
  private var loading = false

  @Volatile
  private var canGoBack = false

  @Volatile
  private var canGoForward = false

  /**
   * Set only by a load-start event of the main frame; every frame query below answers from it, so
   * a browser that never loaded reports no frames.
   */
  @Volatile
  private var mainFrame: RdCefFrame? = null

  /**
   * The id under which the controller shows this browser, binding it to the controller's session on
   * first use; -1 while no controller is connected.
   */
  @RequiresEdt
  fun bindIfNeeded(): Int {
    // The cached id is reused, so the host is asked again only after the binding lifetime ended
    // and cleared it.
    id?.let { return it }
    // A null answer yields -1 and leaves id unset, so the next call tries to bind again.
    val (id, lifetime) = service<BackendCefHost>().bind(this, createImmediately) ?: return -1
    // The id is cached only if the lifetime is still alive and cleared when it ends; if it already
    // ended, the id is returned this once but not kept.
    lifetime.bracketIfAlive({ this.id = id }, { this.id = null })
    return id
  }

  /** The model the controller's frontend shows this browser from, answered from here while the lifetime lasts. */
  internal fun toModel(lifetime: Lifetime, createImmediately: Boolean): RdCefBrowser {
    // The bridge works over this browser's client routers and gives their model counterparts for
    // the new model.
    val routers = BackendCefMessageRouterBridge(this)
    val model = RdCefBrowser(createImmediately, routers.getModelRouters())
    // Starts from the current url, including one set by loadURL while no model was bound.
    model.url.set(url)
    BackendCefResourceBridge(model).handleResourceRequests(this)
    // Queries are answered on a background scheduler created from the lifetime.
    routers.handleQueries(model, lifetime.createBackgroundScheduler("Browser queries of $url"))
    // Frontend events reach onEvent only while the lifetime lasts.
    model.event.advise(lifetime, ::onEvent)
    // Cleared when the lifetime ends; from then on commands are no longer sent.
    lifetime.bracketIfAlive({ this.model = model }, { this.model = null })
    return model
  }

  private fun onEvent(event: RdCefEvent) {
    when (event) {
      is RdCefOnLoadingStateChangeEvent -> {
        // The cached state is updated before the client is told, so a handler that reads isLoading
        // or canGoBack from this browser sees the new values.
        loading = event.isLoading
        canGoBack = event.canGoBack
        canGoForward = event.canGoForward
        client.onLoadingStateChange(this, event.isLoading, event.canGoBack, event.canGoForward)
      }
      is RdCefOnLoadStartEvent -> {
        // Subframe loads are passed on without changing the cached main frame or url.
        if (event.frame.main) {
          mainFrame = event.frame
          url = event.frame.url
        }
        // Keeps the low byte, the source part of a CEF transition type, dropping the qualifier
        // bits above it; for example 0x101 gives source 1.
        val source = event.transitionType and 0xFF
        // A source with no matching entry becomes TT_LINK.
        val transitionType = CefRequest.TransitionType.entries.firstOrNull { it.source == source } ?: CefRequest.TransitionType.TT_LINK
        client.onLoadStart(this, event.frame.fromModel(), transitionType)
      }
      is RdCefOnLoadEndEvent -> client.onLoadEnd(this, event.frame.fromModel(), event.httpStatusCode)
      is RdCefOnLoadErrorEvent -> client.onLoadError(
        this, event.frame.fromModel(), CefLoadHandler.ErrorCode.findByCode(event.errorCode), event.errorText, event.failedUrl)
      is RdCefOnBeforeBrowseEvent -> client.onBeforeBrowse(this, event.frame.fromModel(), event.request.fromModel(), event.userGesture, event.isRedirect)
    }
  }

  override fun getClient(): BackendCefClient = client
  /**
   * -1 while unbound, matching what bindIfNeeded returns then.
   */
  override fun getIdentifier(): Int = id ?: -1
  override fun getURL(): String = url
  override fun isLoading(): Boolean = loading
  override fun canGoBack(): Boolean = canGoBack
  override fun canGoForward(): Boolean = canGoForward
  override fun getUIComponent(): Component = component
  /**
   * A new CefFrame is built from the cached model frame on each call.
   */
  override fun getMainFrame(): CefFrame? = mainFrame?.fromModel()

  override fun loadURL(url: String) {
    // Kept even without a model, so a later toModel starts from this url.
    this.url = url
    model?.let {
      // The load command carries no url, so the model's url has to be set before it is fired.
      it.url.set(url)
      it.command.fire(RdCefLoadUrlCommand())
    }
  }

  /**
   * Without a bound model the reload is dropped without notice.
   */
  override fun reload() {
    model?.command?.fire(RdCefReloadCommand())
  }

  /**
   * There is no separate cache-bypassing command; this does the same as reload.
   */
  override fun reloadIgnoreCache() = reload()

  /**
   * Fired at the frontend's page with no result coming back; dropped while unbound.
   */
  override fun executeJavaScript(code: String, url: String?, line: Int) {
    model?.command?.fire(RdCefExecuteJavaScriptCommand(code, url, line))
  }

  /** The controller creates its browser when the model asks it to, or when it shows it. */
  override fun createImmediately() {}

  override fun getRenderHandler(): CefRenderHandler? = null
  override fun getWindowHandler(): CefWindowHandler? = null
  override fun getFocusedFrame(): CefFrame? = getMainFrame()
  /**
   * Only the main frame is known, so any other identifier or name gives null.
   */
  override fun getFrameByIdentifier(identifier: String?): CefFrame? = getMainFrame()?.takeIf { it.identifier == identifier }
  override fun getFrameByName(name: String?): CefFrame? = getMainFrame()?.takeIf { it.name == name }
  /**
   * These vectors hold at most one entry, the main frame's.
   */
  override fun getFrameIdentifiers(): Vector<String> = Vector(listOfNotNull(mainFrame?.identifier))
  override fun getFrameNames(): Vector<String> = Vector(listOfNotNull(mainFrame?.name))
  override fun getFrameCount(): Int = if (mainFrame == null) 0 else 1
  override fun isPopup(): Boolean = false
  override fun hasDocument(): Boolean = mainFrame != null
  /**
   * This and the similar overrides below need the rendered browser; they only log a warning and
   * change nothing.
   */
  override fun goBack(): Unit = LOG.warn("Not supported on backend: goBack")
  override fun goForward(): Unit = LOG.warn("Not supported on backend: goForward")
  override fun stopLoad(): Unit = LOG.warn("Not supported on backend: stopLoad")
  override fun viewSource(): Unit = LOG.warn("Not supported on backend: viewSource")
  override fun getSource(visitor: CefStringVisitor?): Unit = LOG.warn("Not supported on backend: getSource")
  override fun getText(visitor: CefStringVisitor?): Unit = LOG.warn("Not supported on backend: getText")
  override fun loadRequest(request: CefRequest?): Unit = LOG.warn("Not supported on backend: loadRequest")
  override fun close(force: Boolean): Unit = LOG.warn("Not supported on backend: close")
  override fun setCloseAllowed(): Unit = LOG.warn("Not supported on backend: setCloseAllowed")
  override fun doClose(): Boolean = true
  override fun onBeforeClose() {}
  override fun setFocus(enable: Boolean): Unit = LOG.warn("Not supported on backend: setFocus")
  override fun setWindowVisibility(visible: Boolean): Unit = LOG.warn("Not supported on backend: setWindowVisibility")
  /**
   * Always reports zoom level 0.0; setZoomLevel does not change it.
   */
  override fun getZoomLevel(): Double = 0.0
  override fun setZoomLevel(zoomLevel: Double): Unit = LOG.warn("Not supported on backend: setZoomLevel")
  override fun runFileDialog(mode: CefDialogHandler.FileDialogMode?, title: String?, defaultFilePath: String?, acceptFilters: Vector<String>?,
                             selectedAcceptFilter: Int, callback: CefRunFileDialogCallback?): Unit = LOG.warn("Not supported on backend: runFileDialog")
  override fun startDownload(url: String?): Unit = LOG.warn("Not supported on backend: startDownload")
  override fun print(): Unit = LOG.warn("Not supported on backend: print")
  override fun printToPDF(path: String?, settings: CefPdfPrintSettings?, callback: CefPdfPrintCallback?): Unit = LOG.warn("Not supported on backend: printToPDF")
  override fun find(searchText: String?, forward: Boolean, matchCase: Boolean, findNext: Boolean): Unit = LOG.warn("Not supported on backend: find")
  override fun stopFinding(clearSelection: Boolean): Unit = LOG.warn("Not supported on backend: stopFinding")
  override fun openDevTools(): Unit = LOG.warn("Not supported on backend: openDevTools")
  override fun openDevTools(inspectAt: Point?): Unit = LOG.warn("Not supported on backend: openDevTools")
  override fun closeDevTools(): Unit = LOG.warn("Not supported on backend: closeDevTools")
  override fun getDevToolsClient(): CefDevToolsClient? = null
  override fun replaceMisspelling(word: String?): Unit = LOG.warn("Not supported on backend: replaceMisspelling")
  /**
   * Returns an already failed future instead of logging, so a caller waiting on it gets the
   * UnsupportedOperationException.
   */
  override fun createScreenshot(nativeResolution: Boolean): CompletableFuture<BufferedImage> =
    CompletableFuture.failedFuture(UnsupportedOperationException("Not supported on backend: createScreenshot"))
  override fun setWindowlessFrameRate(frameRate: Int): Unit = LOG.warn("Not supported on backend: setWindowlessFrameRate")
  /**
   * Always an already completed future of 0.
   */
  override fun getWindowlessFrameRate(): CompletableFuture<Int> = CompletableFuture.completedFuture(0)
}

/**
 * Shared by all browsers; every unsupported operation above logs through it.
 */
private val LOG = Logger.getInstance(BackendCefBrowser::class.java)
