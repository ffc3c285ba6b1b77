package com.jetbrains.thinclient

import org.jetbrains.annotations.NonNls

/**
 * Resource bundle path for the frontend split messages.
 */
private val BUNDLE: @NonNls String = "messages.PlatformFrontendSplitBundle"
