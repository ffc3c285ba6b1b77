package com.jetbrains.thinclient.lux.rendering

import com.intellij.openapi.diagnostic.Logger

/**
 * Shared by all renderer classes in this package.
 */
internal val logger = Logger.getInstance(LuxRenderer::class.java)
