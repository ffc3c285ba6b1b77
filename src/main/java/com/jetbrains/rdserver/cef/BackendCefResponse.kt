/*
 * Holds one response's fields in plain Kotlin fields instead of the base CEF object, and converts
 * them to the RD model with toModel. A resource handler fills it through the setters; the length
 * and redirect reference fields are exposed so a caller can pass them as output refs, and toModel
 * reads whatever they hold at that moment.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefResponse
import com.jetbrains.rd.platform.codeWithMe.cef.toModelHeaders
import org.cef.handler.CefLoadHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefResponse

class BackendCefResponse : CefResponse() {

    /**
     * Starts at -1 and stays there unless something sets it; toModel reads its current value.
     */
    val lengthRef: IntRef = IntRef(-1)
    val redirectUrlRef: StringRef = StringRef()

    private var error: CefLoadHandler.ErrorCode? = null
    private var status: Int = -1
    private var statusText: String? = null
    private var mimeType: String? = null
    private val headers: MutableMap<String, String> = mutableMapOf()

    fun toModel(): RdCefResponse {
        // When no error was set, the model receives the code 1.
        return RdCefResponse(
          error?.code ?: 1,
          status, statusText, mimeType,
          lengthRef.get(),
          redirectUrlRef.get(),
          headers.toModelHeaders()
        )
    }

    override fun dispose() {
        // do not clear headers
    }

    override fun isReadOnly(): Boolean {
        return false
    }

    override fun getError(): CefLoadHandler.ErrorCode? = error
    override fun setError(errorCode: CefLoadHandler.ErrorCode?) {
        error = errorCode
    }

    override fun getStatus(): Int = status
    override fun setStatus(status: Int) {
        this.status = status
    }

    override fun getStatusText(): String? = statusText
    override fun setStatusText(statusText: String?) {
        this.statusText = statusText
    }

    override fun getMimeType(): String? {
        return mimeType
    }

    override fun setMimeType(mimeType: String?) {
        this.mimeType = mimeType
    }

    override fun getHeaderByName(name: String): String? =
      headers[name]

    /**
     * With overwrite, compute stores the value, and a null value removes the key. Without
     * overwrite, an existing entry is kept. For example, setting "A"="x" and then "A"="y" with
     * overwrite false leaves "x".
     */
    override fun setHeaderByName(name: String, value: String?, overwrite: Boolean) {
        if (overwrite) {
            headers.compute(name) { _, _ -> value }
        }
        else if (value != null) {
            headers.putIfAbsent(name, value)
        }
    }

    override fun getHeaderMap(headerMap: MutableMap<String, String>) {
        headerMap.putAll(headers)
    }

    /**
     * Replaces rather than merges: the previous headers are dropped first.
     */
    override fun setHeaderMap(headerMap: MutableMap<String, String>) {
        headers.clear()
        headers.putAll(headerMap)
    }
}
