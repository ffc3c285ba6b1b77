/*
 * Forwards the browser's page-load callbacks to the rd model. Each of the four overrides turns its
 * arguments into the matching Rd…Event and fires it on model.event, after an optional debug log.
 * The frame is converted once per callback, and that same value goes into both the log line and
 * the event. Enum arguments cross as plain integers.
 */
package com.jetbrains.thinclient.cef

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.RdCefBrowser
import com.jetbrains.rd.ide.model.RdCefOnLoadEndEvent
import com.jetbrains.rd.ide.model.RdCefOnLoadErrorEvent
import com.jetbrains.rd.ide.model.RdCefOnLoadStartEvent
import com.jetbrains.rd.ide.model.RdCefOnLoadingStateChangeEvent
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandler.ErrorCode
import org.cef.network.CefRequest

/**
 * browserId is used only to tag debug log lines; model is the one channel every event goes out on.
 */
internal class FrontendCefLoadHandler(
    private val model: RdCefBrowser,
    private val browserId: Int,
) : CefLoadHandler {

    override fun onLoadingStateChange(
        browser: CefBrowser, isLoading: Boolean, canGoBack: Boolean, canGoForward: Boolean
    ) {
        log { "onLoadingStateChange(isLoading=$isLoading, canGoBack=$canGoBack, canGoForward=$canGoForward)" }

        model.event.fire(RdCefOnLoadingStateChangeEvent(isLoading, canGoBack, canGoForward))
    }

    override fun onLoadStart(browser: CefBrowser, frame: CefFrame, transitionType: CefRequest.TransitionType) {
        val modelFrame = frame.toModel()

        log { "onLoadStart(frame=$modelFrame, transitionType=$transitionType)" }

        // transitionType is sent as its numeric value, not as the enum, so the model carries a
        // plain integer.
        model.event.fire(RdCefOnLoadStartEvent(modelFrame, transitionType.value))
    }

    override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
        val modelFrame = frame.toModel()

        log { "onLoadEnd(frame=$modelFrame, httpStatusCode=$httpStatusCode)" }

        model.event.fire(RdCefOnLoadEndEvent(modelFrame, httpStatusCode))
    }

    override fun onLoadError(
        browser: CefBrowser, frame: CefFrame, errorCode: ErrorCode, errorText: String, failedUrl: String
    ) {
        val modelFrame = frame.toModel()
        log { "onLoadError(frame=$modelFrame, errorCode=$errorCode, errorText='$errorText', failedUrl='$failedUrl')" }

        // errorCode also crosses as its integer code, while errorText and failedUrl are forwarded
        // unchanged.
        model.event.fire(RdCefOnLoadErrorEvent(modelFrame, errorCode.code, errorText, failedUrl))
    }

    /**
     * Inline with a lambda, so the message string, including the frame model's text, is built only
     * when debug logging is on; each line gets the bid=<browserId> prefix.
     */
    private inline fun log(messageProvider: () -> String) {
        if (LOG.isDebugEnabled) {
            LOG.debug("bid=$browserId: ${messageProvider()}")
        }
    }
}

/**
 * One file-level logger shared by every instance of this handler.
 */
private val LOG = logger<FrontendCefLoadHandler>()
