/*
 * Shared logger for the modal dialog handler, created under that handler's class.
 */
@file:JvmName("FrontendModalDialogItemHandlerKt")

package com.jetbrains.rdclient.ui.bindableUi

import com.intellij.openapi.diagnostic.Logger

internal val logger = Logger.getInstance(FrontendModalDialogItemHandler::class.java)
