/*
 * Passes the save-and-sync handler's refresh and save phases to the frontend session as
 * asynchronous requests. Each hook launches a coroutine on the shared UI scope and returns at
 * once. The handler therefore does not wait for the request to be submitted before it refreshes or
 * saves.
 */
package com.jetbrains.thinclient.document.listeners

import com.intellij.ide.SaveAndSyncHandler
import com.intellij.ide.SaveAndSyncHandlerListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.serviceAsync
import com.intellij.platform.ide.CoreUiCoroutineScopeHolder
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.thinclient.getFrontendAppSessionOrNull
import com.jetbrains.thinclient.document.requests.FrontendRefreshRequest
import com.jetbrains.thinclient.document.requests.FrontendSaveSettingsRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Submits refresh and save-settings requests for the frontend session on the EDT
 * before the [SaveAndSyncHandler] refreshes or saves.
 */
private class FrontendSaveAndSyncHandlerListener : SaveAndSyncHandlerListener {
  override suspend fun beforeRefresh() {
    ApplicationManager.getApplication().serviceAsync<CoreUiCoroutineScopeHolder>().coroutineScope.launch(Dispatchers.EDT) {
      // The session is looked up when the coroutine runs on the EDT, not when the hook is called.
      // If there is no frontend session at that point, nothing is submitted.
      val appSession = getFrontendAppSessionOrNull() ?: return@launch
      FrontendAsyncRequestExecutor.getInstance(appSession).submitRequest(FrontendRefreshRequest())
    }
  }

  override suspend fun beforeSave(task: SaveAndSyncHandler.SaveTask, forceExecuteImmediately: Boolean) {
    ApplicationManager.getApplication().serviceAsync<CoreUiCoroutineScopeHolder>().coroutineScope
      .launch(Dispatchers.EDT + ModalityState.nonModal().asContextElement()) {
        val appSession = getFrontendAppSessionOrNull() ?: return@launch
        FrontendAsyncRequestExecutor.getInstance(appSession).submitRequest(FrontendSaveSettingsRequest(
          task.forceSavingAllSettings,
          forceExecuteImmediately
        ))
      }
  }
}
