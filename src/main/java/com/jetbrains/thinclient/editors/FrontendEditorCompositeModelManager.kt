package com.jetbrains.thinclient.editors

import com.intellij.openapi.diagnostic.logger

/**
 * Shared logger for the editor composite files in this package; trace output is guarded by
 * isTraceEnabled.
 */
private val LOG = logger<FrontendEditorCompositeModelManager>()
