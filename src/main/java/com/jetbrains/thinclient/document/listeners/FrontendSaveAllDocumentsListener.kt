package com.jetbrains.thinclient.document.listeners

import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.thinclient.getFrontendAppSessionOrNull
import com.jetbrains.thinclient.document.requests.FrontendSaveAllRequest

/**
 * Submits a save-all request for the frontend session before all documents are saved.
 */
internal class FrontendSaveAllDocumentsListener : FileDocumentManagerListener {
  /**
   * Returns quietly when there is no frontend session.
   */
  override fun beforeAllDocumentsSaving() {
    val appSession = getFrontendAppSessionOrNull() ?: return
    FrontendAsyncRequestExecutor.getInstance(appSession).submitRequest(FrontendSaveAllRequest())
  }
}
