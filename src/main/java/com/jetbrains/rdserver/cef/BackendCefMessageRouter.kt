/*
 * Dispatches queries from the client to the registered CefMessageRouterHandlers and turns the
 * outcome into a protocol response. handleQuery offers a query to the handlers in list order. The
 * first handler that accepts it gets a completable callback, which stays in pendingQueries until
 * it finishes, so removeHandler and cancelPending can cancel it. pendingQueries is guarded by a
 * lock on itself, because those calls can arrive while handleQuery is suspended.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

internal class BackendCefMessageRouter(config: CefMessageRouter.CefMessageRouterConfig?) : CefMessageRouter(config) {
  /**
   * Copy-on-write keeps handleQuery's iteration on a stable snapshot, even if handlers are added
   * or removed while it is suspended.
   */
  private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()
  private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>()

  override fun dispose() {}

  override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
    // With first=true, the handler is asked before all earlier ones.
    if (first) handlers.add(0, handler)
    else handlers.add(handler)
    return true
  }

  override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
    val result = handlers.remove(handler)
    if (result) {
      synchronized(pendingQueries) {
        // Entries are not removed here; each waiting handleQuery removes its own callback in its
        // finally block.
        pendingQueries[handler].forEach {
          it.cancel("query handler is removed")
        }
      }
    }
    return result
  }

  override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
    synchronized(pendingQueries) {
      for ((registeredHandler, pending) in pendingQueries.entrySet()) {
        // A null handler or a null browser acts as a wildcard, so cancelPending(null, null)
        // cancels every pending query.
        if (handler != null && handler != registeredHandler) continue
        for (callback in pending) {
          if (browser != null && browser != callback.browser) continue
          callback.cancel("'cancelPending' was called")
        }
      }
    }
  }

  suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse {
    log(browser, query) { "query received (persistent=${query.persistent}, request=${query.request})" }
    val frame = query.frame.fromModel()
    for (handler in handlers) {
      // Each handler gets a fresh callback, so a rejected attempt leaves nothing registered.
      val callback = CompletableCefQueryCallback(browser)
      val handled = handler.onQuery(browser, frame, query.queryId, query.request, query.persistent, callback)
      if (!handled) continue
      log(browser, query) { "query accepted by $handler" }
      synchronized(pendingQueries) {
        pendingQueries.putValue(handler, callback)
      }
      try {
        try {
          // Suspends until the handler completes or cancels the callback.
          val response = callback.await()
          log(browser, query) { "returning result $response" }
          return response
        }
        catch (e: CancellationException) {
          handler.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) { "query canceled" }
          throw e
        }
        catch (e: OurCancellationException) {
          handler.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) { "query canceled: ${e.message}" }
          return RdCefQueryFailure(-1, e.message)
        }
      }
      finally {
        // Runs on success, cancellation and error alike, so finished callbacks never linger in
        // pendingQueries.
        synchronized(pendingQueries) {
          pendingQueries.remove(handler, callback)
        }
      }
    }
    log(browser, query) { "query not accepted by any handler" }
    // A query that no handler accepts fails with code -1 and no message.
    return RdCefQueryFailure(-1, null)
  }

  private fun log(browser: CefBrowser, query: RdCefQuery, messageProvider: () -> String) {
    // The message lambda is evaluated only when debug logging is on.
    if (LOG.isDebugEnabled) LOG.debug("bid=${browser.identifier}, qid=${query.queryId}: ${messageProvider()}")
  }
}

private val LOG = logger<BackendCefMessageRouter>()
