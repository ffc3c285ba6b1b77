/*
 * Starts the application non-headless and accepts later external command lines. Both the first
 * start and later commands go through `processExternalCommandLine`. In remote dev host mode it
 * switches `BackendIjLightService` into ijLight mode; otherwise it returns exit code 1 with a
 * message.
 */
package com.jetbrains.rdserver.unattendedHost.light

import com.intellij.ide.CliResult
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.components.service
import com.intellij.util.SystemProperties
import com.jetbrains.rdserver.unattendedHost.CodeWithMeUnattendedHostBundle

internal class IjLightHostStarter : ModernApplicationStarter() {
  override fun isHeadless(): Boolean {
    return false
  }

  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  override suspend fun start(args: List<String>) {
    // Set before any project can open, so the trust dialog shows no Cancel button.
    SystemProperties.setProperty("trusted.project.dialog.has.cancel.button", /* value = */ "false") // no 'Cancel' button in the trusted project dialog

    // The returned `CliResult` is discarded, so a refusal here does not stop startup.
    processExternalCommandLine(args, null)
  }

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    if (!AppMode.isRemoteDevHost()) {
      return CliResult(
        1, CodeWithMeUnattendedHostBundle.message("dialog.message.ijlighthost.can.only.be.used.with.remote.dev.host")
      )
    }
    service<BackendIjLightService>().enterIjLightBackendMode()
    return CliResult.OK
  }
}
