/*
 * Answers resource requests that arrive over the RD browser model by running them through CEF
 * resource handlers on the backend and sending the results back. For each request a handler is
 * picked from three sources in turn: the browser client's request handler, a matching custom
 * scheme factory, then a default handler. The request is processed and awaited, and the response
 * headers become a response model. A nextDataChunk endpoint on that model then lets the other side
 * pull the body in chunks. When the request lifetime ends, the handler is cancelled.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.jcef.JBCefApp
import com.jetbrains.rd.framework.util.setSuspend
import com.jetbrains.rd.ide.model.RdCefBrowser
import com.jetbrains.rd.ide.model.RdCefRequest
import com.jetbrains.rd.ide.model.RdCefResponse
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rd.util.threading.SynchronousScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefResourceHandler
import org.cef.misc.BoolRef
import org.cef.misc.IntRef
import org.cef.network.CefRequest

class BackendCefResourceBridge(private val model: RdCefBrowser) {
  fun handleResourceRequests(browser: BackendCefBrowser) {
    // Each request is served in a suspending handler, and the CEF work moves to Dispatchers.IO
    // because handler calls and callback awaits may block.
    model.resourceRequest.setSuspend { lifetime, resourceRequest ->
      val requestModel = resourceRequest.baseRequest

      log(browser, requestModel) { "received request ${requestModel.printToString()}" }

      withContext(Dispatchers.IO) {
        val frame = resourceRequest.frame?.let { it.fromModel() }
        val request = requestModel.fromModel()

        // A null handler only comes back when the client disabled default handling, and that
        // request gets the failure response.
        val handler0 = getResourceHandler(browser, requestModel, frame, request) ?: return@withContext failureResponse()
        val handler = SynchronizedCefResourceHandler(handler0)

        // Cancellation runs on a pooled thread so the termination callback doesn't do handler work
        // itself, and it goes through the same wrapper the reads use.
        lifetime.onTermination {
          log(browser, requestModel) { "canceling request" }
          ApplicationManager.getApplication().executeOnPooledThread {
            handler.cancel()

            log(browser, requestModel) { "request canceled" }
          }
        }

        val callback = CompletableCefCallback()
        val processed = handler.processRequest(request, callback)
        
        log(browser, requestModel) { "processRequest -> $processed" }

        // A handler can accept the request and still deny it later through the callback, so both
        // the return value and the awaited callback must be true.
        if (processed && callback.await()) {
          val response = BackendCefResponse()

          log(browser, requestModel) { "requesting response headers" }

          // The response object passes its own length and redirect refs, so toModel can read what
          // the handler wrote into them.
          handler.getResponseHeaders(response, response.lengthRef, response.redirectUrlRef)

          val responseModel = response.toModel()
          
          log(browser, requestModel) { "returning response ${responseModel.printToString()}" }
          
          // The chunk endpoint is set on the model before the model is returned, so it exists
          // before the other side can ask for data.
          handleDataRequests(browser, handler, requestModel, responseModel)
          
          return@withContext responseModel
        } else {
          if (processed) {
            log(browser, requestModel) { "request denied" }
          }

          return@withContext failureResponse()
        }
      }
    }
  }

  private fun failureResponse(): RdCefResponse {
    return RdCefResponse(0, -1, null, null, -1, null, emptyList())
  }

  private fun getResourceHandler(browser: BackendCefBrowser, requestModel: RdCefRequest, frame: CefFrame?, request: CefRequest): CefResourceHandler? {
    // The run block keeps disableDefaultHandling local; its returns leave getResourceHandler
    // itself.
    run {
      val disableDefaultHandling = BoolRef()
      val requestHandler = browser.client.getResourceRequestHandler(
        browser, frame, request, false, false, null, disableDefaultHandling
      )

      if (requestHandler != null) {
        log(browser, requestModel) { "client request handler: $requestHandler" }
        
        val resourceHandler = requestHandler.getResourceHandler(browser, frame, request)

        log(browser, requestModel) { "client resource handler: $resourceHandler" }

        if (resourceHandler != null) {
          return resourceHandler
        }
      }

      // The client handler gave no resource handler and asked for no fallback, so scheme factories
      // and the default handler are skipped.
      if (disableDefaultHandling.get()) {
        log(browser, requestModel) { "default handling disabled" }
        return null
      }
    }

    val schemeName = request.schemeName
    // The first factory whose scheme matches and that returns a non-null handler wins; factories
    // returning null are passed over.
    for (factory in JBCefApp.getCefCustomSchemeHandlerFactories()) {
      if (factory.schemeName == schemeName) {
        val handler = factory.create(browser, frame, schemeName, request)
        if (handler != null) {
          log(browser, requestModel) { "custom schema handler: scheme=$schemeName, factory=$factory, handler=$handler" }
          return handler
        }
      }
    }

    log(browser, requestModel) { "using default handler" }

    return BackendDefaultCefResourceHandler()
  }

  private fun handleDataRequests(browser: CefBrowser, handler: CefResourceHandler, requestModel: RdCefRequest, responseModel: RdCefResponse) {
    responseModel.nextDataChunk.setSuspend(SynchronousScheduler, SynchronousScheduler) { lifetime, maxLength ->
      log(browser, requestModel) { "$maxLength bytes of data requested" }

      withContext(Dispatchers.IO) {
        var totalBytesRead = 0
        val result = ByteArray(maxLength)

        // fill the chunk until it is full, the handler has no more data or an awaited read fails
        while (totalBytesRead < maxLength) {
          // The first read fills result directly to avoid a copy, and later reads use a buffer
          // sized to the space left. For example, with maxLength 100 and a first read of 60, the
          // next buffer is 40 bytes, copied in at offset 60.
          val tmpBuffer = if (totalBytesRead == 0) result else ByteArray(maxLength - totalBytesRead)

          val bytesRead = IntRef()
          val responseCallback = CompletableCefCallback()
          val hasMore = handler.readResponse(tmpBuffer, tmpBuffer.size, bytesRead, responseCallback)

          log(browser, requestModel) { "readResponse -> hasData=$hasMore, bytesRead=${bytesRead.get()}" }

          if (!hasMore) {
            // no more data
            break            
          }

          val bytesReadValue = bytesRead.get()
          // Zero bytes with hasMore means data is not ready yet: the loop waits on the callback
          // and retries, or stops if it fails.
          if (bytesReadValue == 0) {
            if (responseCallback.await()) {
              continue
            } else {
              break
            }
          } else {
            if (tmpBuffer !== result) {
              System.arraycopy(tmpBuffer, 0, result, totalBytesRead, bytesReadValue)
            }

            totalBytesRead += bytesReadValue
          }
        }

        // A short chunk is trimmed to the bytes read, so nothing read gives an empty array.
        if (totalBytesRead == maxLength) result
        else result.copyOf(totalBytesRead)
      }
    }
  }

  /**
   * The lambda keeps message building off the path when debug logging is disabled.
   */
  private fun log(browser: CefBrowser, requestModel: RdCefRequest, messageProvider: () -> String) {
    if (LOG.isDebugEnabled) {
      LOG.debug("bid=${browser.identifier}, rid=${requestModel.id}: ${messageProvider()}")
    }
  }
}

private val LOG = Logger.getInstance(BackendCefResourceBridge::class.java)

private val CefRequest.schemeName get(): String {
  return url.takeWhile { it != ':' }
}
