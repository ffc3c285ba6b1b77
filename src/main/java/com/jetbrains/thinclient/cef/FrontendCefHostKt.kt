/*
 * Declares the logger FrontendCefHost uses for registration and support messages.
 */
package com.jetbrains.thinclient.cef

import com.intellij.openapi.diagnostic.Logger

internal val frontendCefHostLog = Logger.getInstance(FrontendCefHost::class.java)
