/*
 * Holds the package-internal logger shared by the patch document handler.
 */
@file:JvmName("FrontendPatchDocumentItemHandlerKt")

package com.jetbrains.rdclient.document

import com.intellij.openapi.diagnostic.Logger

internal val logger = Logger.getInstance(FrontendPatchDocumentItemHandler::class.java)
