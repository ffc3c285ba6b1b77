/*
 * Builds the thin client's welcome tab: a connection panel backed by a new
 * ThinClientConnectionManager, with the welcome notification panel below it on the welcome
 * background. Before the tab is returned, an empty remote URL field is prefilled. The clipboard is
 * tried first and the connection manager's default URL second. Each step runs only while the field
 * is still empty, so a clipboard link wins over the default, and neither overwrites text the panel
 * already holds.
 */
package com.jetbrains.thinclient.welcomeScreen

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.wm.WelcomeScreenTab
import com.intellij.openapi.wm.WelcomeTabFactory
import com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenComponentFactory
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenUIManager
import com.intellij.remoteDev.ui.ConnectionPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ThinClientConnectionManager
import java.awt.datatransfer.DataFlavor
import javax.swing.JComponent

class ThinClientWelcomeTabFactory : WelcomeTabFactory {
  override fun createWelcomeTab(parentDisposable: Disposable): WelcomeScreenTab {
    val title = PlatformFrontendSplitBundle.message("welcome.frame.tab.name")

    return object : TabbedWelcomeScreen.DefaultWelcomeScreenTab(title) {
      override fun buildComponent(): JComponent {
        val mainPanel = ConnectionPanel(ThinClientConnectionManager())
        // Order matters: if the two calls were swapped, a default URL would block the clipboard
        // link.
        initRemoteUrlFromClipboard(mainPanel)
        initRemoteUrlFromDefaultUrl(mainPanel)
        return JBUI.Panels.simplePanel(mainPanel)
          .addToBottom(WelcomeScreenComponentFactory.createNotificationPanel(parentDisposable))
          .withBackground(WelcomeScreenUIManager.getMainAssociatedComponentBackground())
      }
    }
  }

  private fun initRemoteUrlFromClipboard(panel: ConnectionPanel) {
    if (panel.remoteUrl.isEmpty()) {
      // orEmpty turns a null result (no usable link) into an empty string, which the emptiness
      // check then skips.
      val remoteUrlFromClipboard = tryGetUrlFromClipboard().orEmpty()
      if (remoteUrlFromClipboard.isNotEmpty()) {
        panel.remoteUrl = remoteUrlFromClipboard
      }
    }
  }

  private fun initRemoteUrlFromDefaultUrl(panel: ConnectionPanel) {
    val defaultUrl = ThinClientConnectionManager.defaultUrl

    // A null, empty or whitespace-only default URL leaves the field unchanged.
    if (panel.remoteUrl.isEmpty() && !defaultUrl.isNullOrBlank()) {
      panel.remoteUrl = defaultUrl
    }
  }

  /**
   * Returns the trimmed clipboard text if it is a Code With Me link of at most a thousand characters, otherwise null.
   */
  private fun tryGetUrlFromClipboard(): String? {
    return try {
      val clipboard = CopyPasteManager.getInstance().contents ?: return null
      // Clipboard contents that offer no plain-string flavor are ignored.
      if (!clipboard.transferDataFlavors.any { it == DataFlavor.stringFlavor }) return null

      val data = clipboard.getTransferData(DataFlavor.stringFlavor) as? String ?: return null
      // The length cap applies before trimming, so 1001 characters of mostly spaces are still
      // rejected.
      if (data.length > 1000) return null

      data.trim().takeIf { it.startsWith("https://code-with-me") }
    }
    catch (t: Throwable) {
      Logger.getInstance(ThinClientWelcomeTabFactory::class.java).warn("Exception while getting string from the clipboard", t)
      null
    }
  }
}
