/*
 * Holds a file-private logger registered under the FrontendUpdateMouseSelectionStateItemHandler
 * class.
 */
package com.jetbrains.rdclient.editors.patchItemHandlers

import com.intellij.openapi.diagnostic.Logger

private val logger = Logger.getInstance(FrontendUpdateMouseSelectionStateItemHandler::class.java)
