// Stand-in for the protocol model of the backend's browsers shown on the frontend: URL, commands, load events, resource and query calls.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

/**
 * Keys each browser by an int id in the browsers map; a browser takes commands and sends events
 * over signals, and answers resource requests and queries over calls, with each query naming one
 * of the browser's message routers by its messageRouterId.
 */
class CefModel {
  val browsers = ViewableMap<Int, RdCefBrowser>()
}

val IProtocol.cefModel: CefModel
  get() = getOrCreateExtension(CefModel::class, ::CefModel)

class RdCefBrowser(val createImmediately: Boolean, val messageRouters: List<RdCefMessageRouter>) {
  val url = OptProperty<String>()
  val backgroundColor = OptProperty<RdColor>()
  val navigationDisabled = OptProperty<Boolean>()
  val command = Signal<RdCefCommand>()
  val event = Signal<RdCefEvent>()
  val resourceRequest = RdCall<RdCefResourceRequest, RdCefResponse>()
  val query = RdCall<RdCefQuery, RdCefQueryResponse>()
}

data class RdCefMessageRouter(val id: Int, val queryFunction: String?, val cancelFunction: String?)

sealed class RdCefCommand

class RdCefLoadUrlCommand : RdCefCommand()

class RdCefReloadCommand : RdCefCommand()

data class RdCefExecuteJavaScriptCommand(val code: String, val url: String?, val line: Int) : RdCefCommand()

sealed class RdCefEvent

data class RdCefOnLoadingStateChangeEvent(val isLoading: Boolean, val canGoBack: Boolean, val canGoForward: Boolean) : RdCefEvent()

data class RdCefOnLoadStartEvent(val frame: RdCefFrame, val transitionType: Int) : RdCefEvent()

data class RdCefOnLoadEndEvent(val frame: RdCefFrame, val httpStatusCode: Int) : RdCefEvent()

data class RdCefOnLoadErrorEvent(val frame: RdCefFrame, val errorCode: Int, val errorText: String, val failedUrl: String) : RdCefEvent()

data class RdCefOnBeforeBrowseEvent(val frame: RdCefFrame, val request: RdCefRequest, val userGesture: Boolean, val isRedirect: Boolean) : RdCefEvent()

data class RdCefFrame(val identifier: String, val name: String, val url: String, val main: Boolean, val focused: Boolean, val parent: RdCefFrame?)

data class RdCefHeader(val name: String, val value: String)

class RdCefRequest(
  val id: Long,
  val url: String,
  val method: String,
  val headers: List<RdCefHeader>,
  val postData: ByteArray?,
  val transitionType: Int,
) {
  override fun toString() = "RdCefRequest($id, $method $url, headers=$headers, postData=${postData?.size}, transitionType=$transitionType)"
}

data class RdCefResourceRequest(val baseRequest: RdCefRequest, val frame: RdCefFrame?)

class RdCefResponse(
  val errorCode: Int,
  val status: Int,
  val statusText: String?,
  val mimeType: String?,
  val length: Int,
  val redirectUrl: String?,
  val headers: List<RdCefHeader>,
) {
  /** Answers each request for at most the given number of bytes; fewer bytes mean the data ends. */
  val nextDataChunk = RdCall<Int, ByteArray>()

  override fun toString() = "RdCefResponse($errorCode, $status $statusText, $mimeType, length=$length, redirect=$redirectUrl, headers=$headers)"
}

data class RdCefQuery(val messageRouterId: Int, val frame: RdCefFrame, val queryId: Long, val request: String, val persistent: Boolean)

sealed class RdCefQueryResponse

data class RdCefQuerySuccess(val response: String) : RdCefQueryResponse()

data class RdCefQueryFailure(val errorCode: Int, val errorMessage: String?) : RdCefQueryResponse()

/** A browser of the backend's UI, shown on the frontend by the browser the model lists under the id. */
class BeRdCefBrowser(val browserId: Int) : BeControl()
