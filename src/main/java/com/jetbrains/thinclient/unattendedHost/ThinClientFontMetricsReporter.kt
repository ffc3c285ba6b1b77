package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.diagnostic.logger

/**
 * Keys read from the UI defaults for the UI and monospaced fonts; Inter is the font name compared
 * against.
 */
private val logger = logger<ThinClientFontMetricsReporter>()

private const val INTER_FONT_NAME = "Inter"
private const val UI_FONT_KEY = "Label.font"
private const val MONOSPACED_FONT_KEY = "TextArea.font"
