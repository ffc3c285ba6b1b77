/*
 * Shares one module-internal logger, keyed by FrontendAsyncEditorActionHandler, under a fixed JVM
 * facade name.
 */
@file:JvmName("FrontendAsyncEditorActionHandlerKt")

package com.jetbrains.rdclient.editorActions.cwm

import com.jetbrains.rd.util.getLogger

internal val logger = getLogger<FrontendAsyncEditorActionHandler>()
