/*
 * Provides one global request context for the backend with no handler. Preference lookups report
 * none and refuse writes. The certificate and connection operations only log a warning and never
 * invoke their callbacks.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.logger
import org.cef.browser.CefRequestContext
import org.cef.callback.CefCompletionCallback
import org.cef.handler.CefRequestContextHandler

internal class BackendCefRequestContext private constructor() : CefRequestContext() {
  companion object {
    private val LOG = logger<BackendCefRequestContext>()

    /**
     * The private constructor makes this the only instance, and dispose does nothing, so it stays
     * usable after being disposed.
     */
    val INSTANCE = BackendCefRequestContext()
  }

  override fun dispose() {
  }

  override fun isGlobal(): Boolean {
    return true
  }

  override fun getHandler(): CefRequestContextHandler? {
    return null
  }

  override fun hasPreference(name: String?): Boolean {
    return false
  }

  override fun getPreference(name: String?): Any? {
    return null
  }

  override fun getAllPreferences(includeDefaults: Boolean): Map<String, Any>? {
    return emptyMap()
  }

  override fun canSetPreference(name: String?): Boolean {
    return false
  }

  override fun setPreference(name: String?, value: Any?): String? {
    return null
  }

  override fun ClearCertificateExceptions(callback: CefCompletionCallback?) {
    LOG.warn("Not supported on backend: ClearCertificateExceptions")
  }

  override fun CloseAllConnections(callback: CefCompletionCallback?) {
    LOG.warn("Not supported on backend: CloseAllConnections")
  }
}
