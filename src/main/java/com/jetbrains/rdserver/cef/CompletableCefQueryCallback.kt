/*
 * Adapts CEF's query callback to coroutines. success and failure complete a deferred with the
 * matching model response, cancel completes it exceptionally, and await suspends until one of them
 * happens. Only the first completion counts; later calls leave the result unchanged.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import kotlinx.coroutines.CompletableDeferred
import org.cef.browser.CefBrowser
import org.cef.callback.CefQueryCallback

internal class CompletableCefQueryCallback(val browser: CefBrowser) : CefQueryCallback {
    private val deferred = CompletableDeferred<RdCefQueryResponse>()

    override fun success(response: String) {
        deferred.complete(RdCefQuerySuccess(response))
    }

    override fun failure(error_code: Int, error_message: String?) {
        deferred.complete(RdCefQueryFailure(error_code, error_message))
    }

    fun cancel(reason: String) {
        // await rethrows this exception to its caller.
        deferred.completeExceptionally(OurCancellationException(reason))
    }

    suspend fun await(): RdCefQueryResponse = deferred.await()
}
