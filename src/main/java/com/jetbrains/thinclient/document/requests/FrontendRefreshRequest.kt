/*
 * Describes a refresh request as a simple frontend request whose model is a new RdRefreshRequest,
 * labeled "Refresh" for debugging.
 */
package com.jetbrains.thinclient.document.requests

import com.jetbrains.rd.ide.model.RdRefreshRequest
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rdclient.requests.FrontendSimpleRequest

class FrontendRefreshRequest : FrontendSimpleRequest() {
    override fun createModel(): RdRequest = RdRefreshRequest()
    override fun debugDescription(): String = "Refresh"
}
