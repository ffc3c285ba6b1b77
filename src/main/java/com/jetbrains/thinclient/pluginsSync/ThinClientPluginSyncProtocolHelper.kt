/*
 * Coordinates plugin sync between a thin-client frontend and its backend over an rd protocol: it
 * disables a plugin on the backend and restarts the backend, the frontend, or both. Each request
 * method can show a modal dialog built by getRestartDialog, turns the clicked button label into a
 * boolean with dialogResultToBool, and restarts only when that is true or when no dialog was asked
 * for. The combined restart shows one dialog, then calls the two single restarts with their own
 * dialogs turned off.
 */
package com.jetbrains.thinclient.pluginsSync

import com.intellij.CommonBundle
import com.intellij.ide.IdeBundle
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.languagePluginsSyncModel
import com.jetbrains.rd.platform.util.applicationEx
import com.jetbrains.thinclient.PlatformFrontendSplitBundle.message
import com.jetbrains.thinclient.connection.protocol
import org.jetbrains.annotations.Nls

object ThinClientPluginSyncProtocolHelper {
  val LOG: Logger = logger<ThinClientPluginSyncProtocolHelper>()

  /**
   * Suspends until the backend answers the disableOnBackend call, returns the backend's boolean
   * result, and logs both the request and the reply.
   */
  suspend fun disablePlugin(protocol: IProtocol, pluginId: String): Boolean {
    LOG.info("Disabling plugin $pluginId")
    return protocol.languagePluginsSyncModel.disableOnBackend.startSuspending(pluginId).also {
      LOG.info("$pluginId backend disable=${it}")
    }
  }

  fun requestBackendRestart(project: Project, showConfirmationUi: Boolean): Boolean {
    val protocol: IProtocol = project.protocol
    return requestBackendRestart(protocol, showConfirmationUi)
  }

  fun requestBackendRestart(protocol: IProtocol, showConfirmationUi: Boolean): Boolean {
    // Skipping the dialog counts as consent, so passing false restarts without asking.
    val restartBackendConfirmed = if (showConfirmationUi) dialogResultToBool(askToRestartBackend()) else true
    if (!restartBackendConfirmed) return false
    restartBackend(protocol, ClientRestartType.RESTART_IF_CAN)
    return true
  }

  fun requestFrontendRestart(showConfirmationUi: Boolean): Boolean {
    val restartFrontendConfirmed = if (showConfirmationUi) dialogResultToBool(askToRestartFrontend()) else true
    if (!restartFrontendConfirmed) return false
    applicationEx.restart(true)
    return true
  }

  fun requestBackendAndFrontendRestart(protocol: IProtocol, showConfirmationUi: Boolean): Boolean {
    val restartConfirmed = if (showConfirmationUi) dialogResultToBool(askToRestartBackendAndFrontend()) else true
    if (!restartConfirmed) return false
    // The backend request goes out before the frontend restart, because restarting the application
    // first could end this process before the backend call is made.
    requestBackendRestart(protocol, false)
    requestFrontendRestart(false)
    return true
  }

  fun askToRestartBackend(): String? {
    // Logs a stack trace at warn level, only when debug logging is on, so the caller that
    // triggered the prompt can be seen.
    if (LOG.isDebugEnabled) LOG.warn(Throwable("Asking to restart backend"))
    return getRestartDialog(
      message("thin.client.sync.manager.restart.backend.title"),
      message("thin.client.sync.manager.restart.backend.message"),
      message("thin.client.sync.manager.install.restart.ide.backend"),
    ).show()
  }

  fun askToRestartFrontend(): String? {
    if (LOG.isDebugEnabled) LOG.warn(Throwable("Asking to restart frontend"))
    return getRestartDialog(
      message("thin.client.sync.manager.restart.frontend.title"),
      message("thin.client.sync.manager.restart.frontend.message"),
      message("thin.client.sync.manager.install.restart.ide.frontend"),
    ).show()
  }

  fun askToRestartBackendAndFrontend(): String? {
    if (LOG.isDebugEnabled) LOG.warn(Throwable("Asking to restart backend and frontend"))
    return getRestartDialog(
      message("thin.client.sync.manager.restart.both.title"),
      message("thin.client.sync.manager.restart.both.message"),
      IdeBundle.message("ide.restart.action")
    ).show()
  }

  /**
   * Builds a dialog with a confirm button and a cancel button. The confirm button is both the
   * default and the focused button, so Enter confirms, and show() returns the label of the clicked
   * button.
   */
  private fun getRestartDialog(
    @Nls title: String,
    @Nls content: String,
    @Nls item: String,
  ) = MessageDialogBuilder.Message(title, content).apply {
    buttons(item, CommonBundle.getCancelButtonText())
    defaultButton(item)
    focusedButton(item)
  }

  /**
   * Compares the label from show() with every confirm label the sync dialogs use. The cancel
   * label, null or any other text gives false. For example, clicking the restart-backend button in
   * the backend dialog returns that label, which maps to true.
   */
  fun dialogResultToBool(res: String?) = when (res) {
    message("thin.client.sync.manager.install.restart.ide.backend") -> true
    message("thin.client.sync.manager.install.restart.ide.frontend") -> true
    message("thin.client.sync.manager.install") -> true
    message("thin.client.sync.manager.uninstall") -> true
    IdeBundle.message("ide.restart.action") -> true
    CommonBundle.getCancelButtonText() -> false
    else -> false
  }
}
