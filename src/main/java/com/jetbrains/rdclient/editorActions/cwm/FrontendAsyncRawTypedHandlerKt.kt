/*
 * Module-internal action id constant, exposed to Java under a fixed facade class name.
 */
@file:JvmName("FrontendAsyncRawTypedHandlerKt")

package com.jetbrains.rdclient.editorActions.cwm

internal const val typedActionId = "type%"
