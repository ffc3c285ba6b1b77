package com.intellij.platform.frontend.split.connection.ui

import com.intellij.openapi.ui.Messages
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

/**
 * Tells the user why the controlling client's connection ended; the action runs once the dialog is
 * closed.
 */
object ControllerConnectionNotifications {
  /**
   * The error dialog is modal, so doOnClose runs only once the user closes it. Call on the UI
   * thread.
   */
  fun showOtherControllerConnectedDialog(doOnClose: () -> Unit) {
    Messages.showErrorDialog(PlatformFrontendSplitBundle.message("connection.other.controller.message"),
                             PlatformFrontendSplitBundle.message("connection.other.controller.title"))
    doOnClose()
  }

  /**
   * The HTML is shown as the dialog's message text.
   */
  fun showRemoteDevErrorDialog(rdErrorHtml: String, doOnClose: () -> Unit) {
    Messages.showErrorDialog(rdErrorHtml, PlatformFrontendSplitBundle.message("connection.error.title"))
    doOnClose()
  }
}
