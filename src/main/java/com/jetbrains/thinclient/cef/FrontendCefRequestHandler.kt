/*
 * A request handler for the frontend browser. Before each navigation it fires an
 * RdCefOnBeforeBrowseEvent on model.event and may cancel that navigation. For each resource
 * request it returns one shared resource-request handler, which creates a new
 * FrontendCefResourceHandler per request.
 */
package com.jetbrains.thinclient.cef

import com.jetbrains.rd.ide.model.RdCefBrowser
import com.jetbrains.rd.ide.model.RdCefOnBeforeBrowseEvent
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.valueOrDefault
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceRequestHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.misc.BoolRef
import org.cef.network.CefRequest

internal class FrontendCefRequestHandler(
    private val model: RdCefBrowser,
    browserId: Int,
    callbackScheduler: IScheduler
) : CefRequestHandlerAdapter() {

    /**
     * Created once per handler; browserId and callbackScheduler are captured here rather than kept
     * as fields. A null frame yields a null frame model.
     */
    private val requestHandler = object : CefResourceRequestHandlerAdapter() {
        override fun getResourceHandler(browser: CefBrowser?, frame: CefFrame?, request: CefRequest): CefResourceHandler =
            FrontendCefResourceHandler(browserId, model, frame?.toModel(), request.identifier, callbackScheduler)
    }

    override fun onBeforeBrowse(
        browser: CefBrowser?, frame: CefFrame, request: CefRequest, user_gesture: Boolean, is_redirect: Boolean
    ): Boolean {
        model.event.fire(
            RdCefOnBeforeBrowseEvent(frame.toModel(), request.toModel(), user_gesture, is_redirect)
        )

        // Returning true cancels the navigation. Only user-initiated navigations are blocked, and
        // only while navigationDisabled is true; an unset value counts as false. For example, a
        // click with navigationDisabled=true returns true, and a redirect without a gesture
        // returns false.
        return user_gesture && model.navigationDisabled.valueOrDefault(false)
    }

    override fun getResourceRequestHandler(
        browser: CefBrowser?,
        frame: CefFrame?,
        request: CefRequest?,
        isNavigation: Boolean,
        isDownload: Boolean,
        requestInitiator: String?,
        disableDefaultHandling: BoolRef
    ): CefResourceRequestHandler {
        // Default handling is turned off for every request, navigation or download alike, so the
        // shared handler always takes over.
        disableDefaultHandling.set(true)
        return requestHandler
    }
}
