/*
 * Wraps a resource handler so that every call holds this wrapper's monitor and checks an active
 * flag. After cancel, processRequest and readResponse return false without reaching the delegate,
 * and getResponseHeaders does nothing. Because reads run under the same lock, a cancel blocks
 * until any delegate call in progress returns.
 */
package com.jetbrains.rdserver.cef

import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/**
 * This class makes sure that once [cancel] is called, no other method is being executed
 * and no method is executed after.
 */
internal class SynchronizedCefResourceHandler(private val delegate: CefResourceHandler) : CefResourceHandlerAdapter() {

    /**
     * Goes from true to false only in cancel, under the lock, and is never reset.
     */
    private var active = true

    override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
        return synchronized(this) {
            // The && short-circuits, so the delegate is not called once the handler is inactive.
            active && delegate.processRequest(request, callback)
        }
    }

    override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
        synchronized(this) {
            if (active) {
                delegate.getResponseHeaders(response, responseLength, redirectUrl)
            }
        }
    }

    override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
        return synchronized(this) {
            active && delegate.readResponse(dataOut, bytesToRead, bytesRead, callback)
        }
    }

    override fun cancel() {
        synchronized(this) {
            // A repeated cancel does nothing, so the delegate's cancel runs at most once.
            if (active) {
                active = false
                delegate.cancel()
            }
        }
    }
}
