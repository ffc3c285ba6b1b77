/*
 * Defines the save-all request, whose model is a new RdSaveAllRequest and whose debug label is
 * "Save all".
 */
package com.jetbrains.thinclient.document.requests

import com.jetbrains.rd.ide.model.RdSaveAllRequest
import com.jetbrains.rdclient.requests.FrontendSimpleRequest

class FrontendSaveAllRequest : FrontendSimpleRequest() {
    override fun createModel(): RdSaveAllRequest = RdSaveAllRequest()
    override fun debugDescription(): String = "Save all"
}
