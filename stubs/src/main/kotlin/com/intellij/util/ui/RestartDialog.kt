// Stand-in for the host platform's "restart required" prompt: a service the host calls when a
// change needs a restart; the host's own dialog asks the user and restarts on yes.
package com.intellij.util.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.MessageDialogBuilder

interface RestartDialog {
  fun showRestartRequired()
}

object RestartDialogImpl {
  @JvmStatic
  fun showRestartRequired() {
    if (MessageDialogBuilder.Message("Restart Required", "Restart the IDE to apply the changes?").buttons("Restart", "Not Now").show() == "Restart") {
      ApplicationManager.getApplication().restart(true)
    }
  }
}
