/*
 * Restores default settings. On the controller frontend it confirms the restore and starts it on
 * both the frontend and the backend. In any other process it runs only the local helper.
 */
package com.jetbrains.thinclient.settings.defaults

import com.intellij.configurationStore.defaults.DefaultSettingsHelper
import com.intellij.configurationStore.defaults.DefaultSettingsService
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.rd.platform.codeWithMe.settings.defaults.DefaultSettingsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ThinClientDefaultSettingsService(private val coroutineScope: CoroutineScope): DefaultSettingsService {

  override fun restoreDefaultSettings(project: Project?) {
    if (FrontendProcessInfo.isController()) {
      // Runs on the EDT in the service's scope so the confirmation dialog can be shown; the
      // backend supplies its next backup path for that dialog.
      coroutineScope.launch(Dispatchers.EDT) {
        val restoreDefaultSettingApi = DefaultSettingsApi.getInstance()
        val remoteBackupPath = restoreDefaultSettingApi.getNextBackupPath()
        with(DefaultSettingsHelper) {
          // If the user declines, neither the frontend nor the backend starts restoring.
          if (!confirmRestoringDefaultSettingsOnFrontendAndBackend(project, remoteBackupPath)) {
            return@launch
          }
          // The local restore is prepared first, then the backend is told to restore and restart,
          // and the restart here comes last.
          initiateRestoringDefaultSettings()
          restoreDefaultSettingApi.initiateRestoringDefaultSettingsAndRestart()
          restart(ModalityState.any())
        }
      }
    } else {
      // Not the controller: a plain local restore with no backend call.
      DefaultSettingsHelper.restoreDefaultSettings(project)
    }
  }

}
