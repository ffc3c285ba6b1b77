/*
 * Declares the shared logger that CefBrowserView uses for browser lookup diagnostics.
 */
package com.jetbrains.thinclient.cef

import com.intellij.openapi.diagnostic.Logger

internal val browserViewLog = Logger.getInstance(CefBrowserView::class.java)
