package com.jetbrains.thinclient.settings

import com.intellij.openapi.diagnostic.logger

/**
 * Logger keyed to FrontendLocaleAndRegionExtListener, whose class is not declared in this file.
 */
private val logger = logger<FrontendLocaleAndRegionExtListener>()
