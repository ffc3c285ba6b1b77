/*
 * Holds the browser logger, the data key under which CefBrowserView publishes the frontend
 * browser, and a helper that reads a model's URL.
 */
package com.jetbrains.thinclient.cef

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.RdCefBrowser
import com.jetbrains.rd.util.reactive.getValueOrThrow

internal val frontendCefBrowserLog = Logger.getInstance(FrontendCefBrowser::class.java)
val FRONTEND_JB_CEF_BROWSER = DataKey.create<JBCefBrowser>("FrontendJBCefBrowserKey")

/**
 * Throws when the url property has no value yet; otherwise logs it at debug level under the given
 * label and returns it.
 */
internal fun RdCefBrowser.getUrlAndLog(description: String): String {
  val url = this.url.getValueOrThrow()
  frontendCefBrowserLog.debug { "$description: $url" }
  return url
}
