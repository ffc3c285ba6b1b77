/*
 * Finds the frontend lens extension on a code vision context, or null if none, and defines a
 * shared logger.
 */
package com.jetbrains.rdclient.codeVision

import com.intellij.codeInsight.codeVision.EditorCodeVisionContext
import com.intellij.openapi.diagnostic.Logger

val EditorCodeVisionContext.frontendLensContext get() = extensions.filterIsInstance<FrontendEditorCodeVisionContext>().firstOrNull()

internal val logger = Logger.getInstance(FrontendEditorCodeVisionContext::class.java)
