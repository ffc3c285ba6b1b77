/*
 * Carries message-router queries from the page to the backend and sends the answers back. onQuery
 * stores a LifetimeDefinition under the queryId in pendingQueries and starts model.query under
 * that lifetime. Its result handler runs on callbackScheduler and answers the CefQueryCallback.
 * onQueryCanceled removes the entry and terminates its lifetime. Whichever path removes the
 * queryId first handles the query: a response that arrives after a cancel is dropped, and a cancel
 * that comes after a response finds nothing to terminate.
 */
package com.jetbrains.thinclient.cef

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.RdCefBrowser
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import com.jetbrains.rd.util.concurrentMapOf
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IScheduler
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandlerAdapter

internal class FrontendCefMessageRouterHandler(
    private val browserId: Int,
    private val routerId: Int,
    private val model: RdCefBrowser,
    private val callbackScheduler: IScheduler
) : CefMessageRouterHandlerAdapter() {

    /**
     * A concurrent map, because browser callbacks and the result handler on callbackScheduler both
     * touch it; it is keyed by the CEF queryId.
     */
    private val pendingQueries = concurrentMapOf<Long, LifetimeDefinition>()

    override fun onQuery(
        browser: CefBrowser, frame: CefFrame, queryId: Long, request: String, persistent: Boolean, callback: CefQueryCallback
    ): Boolean {
        log(queryId) { "onQuery (persistent=$persistent, request=$request)" }

        val lifetime = LifetimeDefinition()
        // The entry is stored before the task starts, so a cancel or a response always finds it.
        pendingQueries[queryId] = lifetime

        val query = RdCefQuery(routerId, frame.toModel(), queryId, request, persistent)
        // The task runs under this per-query lifetime, so terminating the lifetime in
        // onQueryCanceled ends what was started here.
        model.query.startAndAdviseOn(lifetime, callbackScheduler, query, fun(result: RdTaskResult<RdCefQueryResponse>) {
            log(queryId) { "Response received" }

            // remove returns null if onQueryCanceled already took the entry, and then the callback
            // is left unanswered. Otherwise the entry is consumed here, so a later cancel does
            // nothing.
            pendingQueries.remove(queryId) ?: return // Already cancelled

            when (result) {
                is RdTaskResult.Success -> {
                    val queryResponse = result.value
                    when (queryResponse) {
                        is RdCefQuerySuccess -> {
                            log(queryId) { "Success (${queryResponse.response})" }
                            callback.success(queryResponse.response)
                        }

                        is RdCefQueryFailure -> {
                            log(queryId) { "Failure (code=${queryResponse.errorCode}, message=${queryResponse.errorMessage})" }
                            callback.failure(queryResponse.errorCode, queryResponse.errorMessage)
                        }

                        else -> {
                            log(queryId) { "Unknown response type: $queryResponse" }
                        }
                    }
                }

                is RdTaskResult.Fault -> {
                    // A backend fault reaches the page as error code -1, with the reason message
                    // after a fixed prefix.
                    log(queryId) { "Fault (${result.error.reasonMessage})" }

                    callback.failure(-1, "Query failed on backend: ${result.error.reasonMessage}")
                }

                is RdTaskResult.Cancelled -> {
                    // A cancelled task makes no callback call.
                    log(queryId) { "Cancelled" }
                }
            }
        })

        // Returning true claims every query for this handler; its callback is answered later, from
        // the result handler.
        return true
    }

    override fun onQueryCanceled(browser: CefBrowser, frame: CefFrame, queryId: Long) {
        log(queryId) { "onQueryCanceled" }

        // Runs only if the result handler has not already consumed the entry.
        pendingQueries.remove(queryId)?.let {
            it.terminate(true)
            log(queryId) { "Cancellation performed" }
        }
    }

    /**
     * The message is built only when debug is enabled; the prefix carries both browser and query
     * ids.
     */
    private inline fun log(queryId: Long, messageProvider: () -> String) {
        if (LOG.isDebugEnabled) {
            LOG.debug("bid=$browserId, qid=$queryId: ${messageProvider()}")
        }
    }
}

private val LOG = logger<FrontendCefMessageRouterHandler>()
