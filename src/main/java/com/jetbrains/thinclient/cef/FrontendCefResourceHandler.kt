/*
 * Serves a CEF resource request by forwarding it over the rd protocol and streaming the reply back
 * to the browser. processRequest sends the request through model.resourceRequest and, once the
 * response arrives on callbackScheduler, tells CEF to continue or cancel. getResponseHeaders then
 * copies that stored response into CEF's response object, so it depends on processRequest having
 * succeeded first. readResponse drains a fixed-size buffer and, when the buffer is empty, asks the
 * other side for the next chunk through nextDataChunk, refilling the buffer asynchronously. All
 * pending calls share one lifetime, which cancel terminates.
 */
package com.jetbrains.thinclient.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.RdCefBrowser
import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefResourceRequest
import com.jetbrains.rd.ide.model.RdCefResponse
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.string.printToString

import java.nio.ByteBuffer

import org.cef.callback.CefCallback
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

private val LOG = Logger.getInstance(FrontendCefResourceHandler::class.java)

class FrontendCefResourceHandler(
    private val browserId: Int,
    private val model: RdCefBrowser,
    private val frame: RdCefFrame?,
    private val requestId: Long,
    private val callbackScheduler: IScheduler
) : CefResourceHandlerAdapter() {
    // Terminating this lifetime in cancel ends both the resource request and any pending chunk
    // request.
    private val lifetime = LifetimeDefinition()
    // The registry value is in KiB, bounded to 1..1024 with a default of 16, so the default packet
    // size is 16 * 1024 = 16384 bytes.
    private val packetSize = Registry.intValue("remoteDev.jcef.packet.size", 16, 1, 1024) * 1024
    // Flipping right after allocation sets the limit to 0, so remaining() is 0 and the first
    // readResponse call fetches a chunk instead of returning bytes.
    private val buffer = ByteBuffer.allocate(packetSize).flip()
    // Assigned only in the success branch of processRequest, so reading it before then throws
    // UninitializedPropertyAccessException.
    private lateinit var responseModel: RdCefResponse
    // Set after each chunk arrives; once true, an emptied buffer ends the response instead of
    // triggering another request.
    private var eof = false

    override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
        log { "received request $request" }

        val requestModel = RdCefResourceRequest(request.toModel(), frame)
        model.resourceRequest.startAndAdviseOn(lifetime, callbackScheduler, requestModel) { result ->
            when (result) {
                is RdTaskResult.Success -> {
                    responseModel = result.value
                    log { "received response ${responseModel.printToString()}" }
                    // A negative status from the other side means there is no usable response, so
                    // CEF is told to cancel rather than continue.
                    if (responseModel.status < 0)
                        callback.cancel()
                    else
                        callback.Continue()
                }

                is RdTaskResult.Cancelled -> {
                    log { "request cancelled" }
                    callback.cancel()
                }

                is RdTaskResult.Fault -> {
                    log { "request failed" }
                    callback.cancel()
                }
            }
        }

        // Returning true tells CEF the request is being handled asynchronously; the handler above
        // resumes or cancels it later.
        return true
    }

    override fun getResponseHeaders(response: CefResponse, responseLengthRef: IntRef, redirectUrlRef: StringRef) {
        log { "returning response headers" }
        response.error = CefLoadHandler.ErrorCode.findByCode(responseModel.errorCode)
        response.status = responseModel.status
        response.statusText = responseModel.statusText
        response.mimeType = responseModel.mimeType
        // associateBy keeps the last value for a repeated header name, so duplicate headers
        // collapse into one entry.
        response.setHeaderMap(responseModel.headers.associateBy({ it.name }, { it.value }))
        responseLengthRef.set(responseModel.length)
        redirectUrlRef.set(responseModel.redirectUrl)
    }

    override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
        val remaining = buffer.remaining()

        if (remaining > 0) {
            // For example, with 16384 bytes buffered and CEF asking for 4096 per call, four calls
            // drain the buffer.
            val toRead = bytesToRead.coerceAtMost(remaining)
            buffer.get(dataOut, 0, toRead)
            bytesRead.set(toRead)
            log { "returning $toRead bytes of response data" }
            return true
        }

        // Zero bytes read together with a true return means the data will arrive later through
        // callback.
        bytesRead.set(0)

        if (eof) {
            log { "reporting eof" }
            return false
        }

        // clear resets the position to 0 and the limit to capacity, so the next chunk is written
        // from the start of the buffer.
        buffer.clear()

        log { "requesting data" }

        // Asks for at most one buffer's worth of bytes.
        responseModel.nextDataChunk.startAndAdviseOn(lifetime, callbackScheduler, buffer.capacity()) { result ->
            when (result) {
                is RdTaskResult.Success -> {
                    buffer.put(result.value)
                    // a chunk that doesn't fill the buffer is the last one
                    eof = buffer.hasRemaining()
                    // Flipping makes the received bytes readable by the following readResponse
                    // calls.
                    buffer.flip()
                    log { "data request succeeded (eof=$eof)" }
                    callback.Continue()
                }

                is RdTaskResult.Cancelled -> {
                    log { "data request cancelled" }
                    callback.cancel()
                }

                is RdTaskResult.Fault -> {
                    log { "data request failed" }
                    callback.cancel()
                }
            }
        }

        return true
    }

    override fun cancel() {
        log { "canceling request" }
        lifetime.terminate()
    }

    private fun log(message: () -> String) {
        if (LOG.isDebugEnabled) {
            LOG.debug("bid=$browserId, rid=$requestId: ${message()}")
        }
    }
}
