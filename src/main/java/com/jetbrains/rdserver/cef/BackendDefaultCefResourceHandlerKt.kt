@file:JvmName("BackendDefaultCefResourceHandlerKt")

package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.logger

/**
 * Shared file-level logger used by the resource handlers in this package.
 */
internal val LOG = logger<BackendDefaultCefResourceHandler>()
