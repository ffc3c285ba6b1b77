/*
 * Application service that keeps one in-memory flag, true by default, read through
 * getShowRestartDialogOption and written through setShowRestartDialog. Nothing in this class saves
 * the flag.
 */
package com.jetbrains.thinclient.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rd.platform.util.idea.LifetimedService

@Service(Service.Level.APP)
class RestartOnUiChangeManager : LifetimedService() {
  fun getShowRestartDialogOption(): Boolean {
    return showRestartDialog
  }

  fun setShowRestartDialog(shouldRestart: Boolean) {
    this.showRestartDialog = shouldRestart
  }

  private var showRestartDialog = true

  companion object {
    fun getInstance(): RestartOnUiChangeManager = service<RestartOnUiChangeManager>()
  }
}
