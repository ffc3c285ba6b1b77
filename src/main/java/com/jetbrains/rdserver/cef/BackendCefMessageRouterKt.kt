@file:JvmName("BackendCefMessageRouterKt")

package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.logger

/**
 * Logger for this file, filed under the BackendCefMessageRouter category.
 */
private val LOG = logger<BackendCefMessageRouter>()
