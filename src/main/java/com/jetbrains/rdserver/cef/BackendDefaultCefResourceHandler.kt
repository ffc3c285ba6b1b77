/*
 * Serves a CEF request by fetching its URL on the backend through java.net URLConnection.
 * processRequest opens the connection and copies the headers, method and body. getResponseHeaders
 * then reports headers, status, MIME type and length, and readResponse streams the body in chunks.
 * All three share the single connection field, so processRequest must succeed before the other two
 * are called. Only cancel guards against that field being unset.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * Resource handler that uses actual http data on the backend side.
 */
class BackendDefaultCefResourceHandler : CefResourceHandlerAdapter() {

    /**
     * Assigned only in processRequest. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var connection: URLConnection

    override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
        return try {
            connection = URL(request.url).openConnection()
            val headers = hashMapOf<String, String>()
            request.getHeaderMap(headers)
            for ((name, value) in headers) {
                connection.setRequestProperty(name, value)
            }
            (connection as? HttpURLConnection)?.let { httpConnection ->
                httpConnection.instanceFollowRedirects = false
                // The method and doOutput are set before the output stream is opened, because
                // opening it connects, and HttpURLConnection rejects a method change after
                // connecting.
                httpConnection.requestMethod = request.method
                request.postData.asByteArray()?.let { postData ->
                    httpConnection.doOutput = true
                    httpConnection.outputStream.buffered().use { output ->
                        output.write(postData)
                    }
                }
            }
            callback.Continue()
            true
        }
        catch (e: IOException) {
            LOG.debug("Error setting up connection to ${request.url}", e)
            // Returning false tells CEF the request was not handled, so callback.Continue is never
            // called.
            false
        }
    }

    override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
        // HttpURLConnection lists the status line under a null key, which is skipped. Repeated
        // headers are joined with ", ", so ["a","b"] becomes "a, b".
        for ((key, values) in connection.headerFields) {
            if (key != null) {
                response.setHeaderByName(key, values.joinToString(), true)
            }
        }
        // Connections that are not HTTP report 200. A failure to read the code reports -1.
        val status = (connection as? HttpURLConnection)?.let { httpConnection ->
            try {
                httpConnection.responseCode
            }
            catch (e: IOException) {
                LOG.debug("Error reading connection status", e)
                -1
            }
        } ?: HttpURLConnection.HTTP_OK
        response.status = status
        // Drops parameters: "text/html; charset=utf-8" becomes "text/html".
        response.mimeType = connection.contentType?.takeWhile { it != ';' }
        // contentLength is -1 when the length is unknown. redirectUrl is never set; since
        // redirects are not followed, a 3xx status and its headers pass through as they are.
        responseLength.set(connection.contentLength)
    }

    override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
        val read = try {
            val stream = try {
                // For HTTP error statuses, inputStream throws, and the body is read from
                // errorStream instead. If that stream is null, the original exception propagates.
                connection.inputStream
            }
            catch (e: IOException) {
                (connection as? HttpURLConnection)?.errorStream ?: throw e
            }
            stream.read(dataOut, 0, bytesToRead)
        }
        catch (e: IOException) {
            LOG.debug("Error reading response data", e)
            -1
        }
        // A read of 0 or -1 (end of stream or error) returns false, which ends the response.
        return if (read > 0) {
            bytesRead.set(read)
            true
        }
        else {
            false
        }
    }

    override fun cancel() {
        // connection can be uninitialized if processRequest returned false
        if (::connection.isInitialized) {
            try {
                connection.inputStream.close()
            }
            catch (e: IOException) {
                // ignore
            }
        }
    }
}

/**
 * File-level logger of the default resource handler.
 */
private val LOG = logger<BackendDefaultCefResourceHandler>()
