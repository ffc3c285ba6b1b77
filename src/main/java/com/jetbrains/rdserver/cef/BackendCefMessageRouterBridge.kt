/*
 * Connects a BackendCefBrowser's message routers to its RdCefBrowser model. The routers the
 * browser's client lists are numbered 1, 2, … once, at construction. getModelRouters describes
 * them to the model, and handleQueries sends each incoming query to the router whose id matches.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.framework.util.setSuspend
import com.jetbrains.rd.ide.model.RdCefBrowser
import com.jetbrains.rd.ide.model.RdCefMessageRouter
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.util.reactive.IScheduler

internal class BackendCefMessageRouterBridge(private val browser: BackendCefBrowser) {
  /**
   * The map is fixed after construction, so routers added to the client later get no id.
   */
  private val routerById: Map<Int, BackendCefMessageRouter> = run {
    var idGenerator = 0
    browser.client.messageRouters
      .associateBy { ++idGenerator }
  }

  // TODO: Support dynamic creation of CefMessageRouter instances
  fun getModelRouters(): List<RdCefMessageRouter> {
    return routerById.map { (id, router) ->
      val config = router.messageRouterConfig
      // A router without a config is reported with null JS function names.
      RdCefMessageRouter(id, config?.jsQueryFunction, config?.jsCancelFunction)
    }
  }

  fun handleQueries(model: RdCefBrowser, queryScheduler: IScheduler) {
    // Queries are received and answered on queryScheduler; each handler suspends until the router
    // produces a response.
    model.query.setSuspend(queryScheduler, queryScheduler) { _, query ->
      val routerId = query.messageRouterId
      val router = routerById[routerId]
      // An unknown id yields a failure response with code -1 instead of an exception.
      if (router == null) {
        Logger.getInstance(BackendCefMessageRouterBridge::class.java)
          .debug("Received query for the removed message router (id=$routerId)")
        return@setSuspend RdCefQueryFailure(-1, "No message router found with id=$routerId")
      }
      router.handleQuery(browser, query)
    }
  }
}
