/*
 * Converts CEF frame and request objects into rd model types, and adds small helpers for rd calls
 * and Swing hit testing. Request conversion includes post data only when it is supported, copies
 * headers through a map, and encodes the transition type as an int. startAndAdviseOn starts a call
 * and subscribes a handler to its result.
 */
package com.jetbrains.thinclient.cef

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefRequest
import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import com.jetbrains.rd.platform.codeWithMe.cef.isSupported
import com.jetbrains.rd.platform.codeWithMe.cef.toModelHeaders
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler

import java.awt.Point

import javax.swing.JComponent

import org.cef.browser.CefFrame
import org.cef.network.CefRequest

private val LOG = Logger.getInstance(FrontendCefUtil::class.java)

/**
 * Recurses through parent, so the model carries the frame's whole ancestor chain; recursion stops
 * at a frame with no parent.
 */
fun CefFrame.toModel(): RdCefFrame {
    return RdCefFrame(
        identifier,
        name,
        url,
        isMain,
        isFocused,
        parent?.toModel()
    )
}

fun CefRequest.TransitionType?.toModel(): Int {
    // A null transition type is encoded as -1.
    return this?.value ?: -1
}

fun CefRequest.toModel(): RdCefRequest {
    val postDataBytes: ByteArray?;
    // Unsupported post data is sent as null instead of failing the request.
    if (postData.isSupported()) {
        postDataBytes = postData.asByteArray()
    } else {
        LOG.warn("Multipart requests and file uploading aren't currently supported")
        postDataBytes = null
    }

    val map = mutableMapOf<String, String>()
    getHeaderMap(map)
    val headers = map.toModelHeaders()

    return RdCefRequest(
        identifier,
        url,
        method,
        headers,
        postDataBytes,
        transitionType.toModel()
    )
}

fun <TReq, TRes> RdCall<TReq, TRes>.startAndAdviseOn(lifetime: Lifetime, scheduler: IScheduler, req: TReq, handler: (RdTaskResult<TRes>) -> Unit) {
    // The call and the subscription share one lifetime, so terminating it drops the handler along
    // with the call.
    start(lifetime, req, scheduler).result.advise(lifetime, handler)
}

fun JComponent.containsScreenLocation(screenLocation: Point): Boolean {
    val relativeX = screenLocation.x - locationOnScreen.x
    val relativeY = screenLocation.y - locationOnScreen.y
    // The bounds are half-open: with a width of 100, relative x values 0..99 count as inside and
    // 100 does not.
    return relativeX >= 0
            && relativeX < size.width
            && relativeY >= 0
            && relativeY < size.height
}
