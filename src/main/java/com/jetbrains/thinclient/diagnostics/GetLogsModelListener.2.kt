package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.diagnostic.Logger

/**
 * Logger keyed to GetLogsModelListener so its output is grouped under that class.
 */
private val logger = Logger.getInstance(GetLogsModelListener::class.java)
