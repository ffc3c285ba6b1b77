// Stand-in for the host platform's Restore Default Settings: a service the host's action calls, and
// the helper that asks the user, marks the settings to be reset at the next start (the marker file
// "restore-default-settings" in the settings folder) and restarts.
package com.intellij.configurationStore.defaults

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import java.nio.file.Files

interface DefaultSettingsService {
  fun restoreDefaultSettings(project: Project?)
}

object DefaultSettingsHelper {
  private val marker get() = PathManager.getOriginalConfigDir().resolve("restore-default-settings")

  /** Asks before the settings of both sides go back to their defaults; the backend keeps its own in the backup folder given. */
  fun confirmRestoringDefaultSettingsOnFrontendAndBackend(project: Project?, remoteBackupPath: String): Boolean =
    MessageDialogBuilder.Message("Restore Default Settings",
                                 "The settings of this client and of the host go back to their defaults; the host keeps its current settings in $remoteBackupPath. Restart now?")
      .buttons("Restore and Restart", "Cancel").show() == "Restore and Restart"

  /** Marks this side's settings to be reset at the next start. */
  fun initiateRestoringDefaultSettings() {
    Files.createDirectories(marker.parent)
    Files.writeString(marker, "")
  }

  fun restart(modalityState: ModalityState) = ApplicationManager.getApplication().restart(true)

  /** This side only: asks, marks and restarts. */
  fun restoreDefaultSettings(project: Project?) {
    if (MessageDialogBuilder.Message("Restore Default Settings", "The settings go back to their defaults. Restart now?").buttons("Restore and Restart", "Cancel").show() != "Restore and Restart") return
    initiateRestoringDefaultSettings()
    restart(ModalityState.any())
  }
}
