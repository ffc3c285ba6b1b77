/*
 * Runs when the synced-settings protocol model is created and keeps the client in step with the
 * backend for that model's lifetime. It watches the backend's New UI flag, and on a remote value
 * that differs from the client's state it switches to the UI thread. There, a controller process
 * shows a notice and toggles New UI, while any other process asks first. A controller process also
 * pushes its IDE scale to the backend at once and again after each UI settings change.
 */
package com.jetbrains.thinclient.options

import com.intellij.icons.AllIcons
import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.UISettingsListener
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.ui.ExperimentalUI
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.SyncedSettingsModel
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.PlatformFrontendSplitBundle.message

class ThinClientSyncedSettingsExtListener : RootExtListener<SyncedSettingsModel> {
  companion object {
    private val logger = Logger.getInstance(ThinClientSyncedSettingsExtListener::class.java)
  }

  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: SyncedSettingsModel) {
    // The callback is tied to lifetime, so it stops when the model's lifetime ends.
    model.isNewUiEnabledOnBackend.advise(lifetime) { given ->
      if (given == ExperimentalUI.isNewUI()) {
        return@advise
      }
      // Skips a value that is marked as a local change of the property, so a change made on this
      // side does not raise the mismatch prompt.
      if ((model.isNewUiEnabledOnBackend as? RdOptionalProperty)?.isLocalChange == true) return@advise
      // Deferred through invokeLater because both branches show modal message dialogs and change
      // UI state.
      invokeLater {
        when {
          FrontendProcessInfo.isController() -> newUiOnRemoteDev()
          else -> newUiOnCodeWithMe()
        }
      }
    }

    if (FrontendProcessInfo.isController()) {
      // Guards against a lifetime already terminated, which would otherwise leave a message-bus
      // connection that never closes.
      lifetime.executeIfAlive {
        model.reportIdeScale()
        val app = application
        val connection = app.messageBus
          .connect(lifetime.createNestedDisposable("ideScaleSync"))
        connection.subscribe(UISettingsListener.TOPIC, UISettingsListener { settings ->
          model.reportIdeScale()
        })
      }
    }
  }

  /**
   * Only a Yes answer toggles New UI; No and Cancel leave the client as it is, so the mismatch
   * stays.
   */
  private fun newUiOnCodeWithMe() {
    val oldUiUsed = "JetBrains Client has New UI disabled, however on host side it is enabled. UI mismatch may cause some visual glitches. Do you want to enable New UI and restart?"
    val newUiUsed = "JetBrains Client has New UI enabled, however on host side it is disabled. UI mismatch may cause some visual glitches. Do you want to disable New UI and restart?"

    val textToUse = if (ExperimentalUI.isNewUI()) newUiUsed else oldUiUsed
    val swapUi = Messages.showYesNoCancelDialog(textToUse, message("dialog.title.ui.mismatch"), AllIcons.General.QuestionDialog) ==
                 Messages.YES
    if (swapUi) {
      ExperimentalUI.getInstance().setNewUIInternal(!ExperimentalUI.isNewUI(), false)
    }
  }


  /**
   * No choice is offered: after the information dialog is closed, the client's New UI state is
   * always inverted.
   */
  private fun newUiOnRemoteDev() {
    val oldUiUsed = message("dialog.text.client.new.ui.disabled.but.backend.enabled")
    val newUiUsed = message("dialog.text.client.new.ui.enabled.but.backend.disabled")

    val isNewUI = ExperimentalUI.isNewUI()
    val textToUse = if (isNewUI) newUiUsed else oldUiUsed
    Messages.showInfoMessage(textToUse, message("dialog.title.ui.mismatch"))
    ExperimentalUI.getInstance().setNewUIInternal(!ExperimentalUI.isNewUI(), false)
  }

  /**
   * Writes only when the value differs. Example: client scale 1.25 with the backend at 1.0 sets
   * 1.25; the next identical report is skipped. An unset backend value (null) always triggers the
   * first write.
   */
  private fun SyncedSettingsModel.reportIdeScale() {
    val scale = UISettings.getInstance().currentIdeScale
    if (scale != ideScaleOnBackend.valueOrNull) {
      logger.info("Update backend IDE scale: $scale")
      ideScaleOnBackend.set(scale)
    }
  }
}
