/*
 * Installs on the client a plugin the backend has just installed, after the user agreed. Under
 * modal progress it fetches the last compatible marketplace update for the id and builds a
 * `PluginDownloader`. If preparation succeeds, it installs the plugin. An `IOException` during
 * install shows an error dialog naming the plugin. A backend restart with confirmation UI is
 * requested only when the install succeeded.
 */
package com.jetbrains.thinclient.pluginsSync

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.marketplace.MarketplaceRequests
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.rd.util.withModalProgressContext
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.updateSettings.impl.PluginDownloader
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import kotlinx.coroutines.CoroutineScope
import java.io.IOException

internal class ThinClientLanguagePluginsSyncManagerSubscribeToBackendInstallEventsClosure1x1(
  private val manager: ThinClientLanguagePluginsSyncManager,
  private val pluginId: PluginId,
  private val pluginName: String,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val title = PlatformFrontendSplitBundle.message("thin.client.sync.manager.installing.plugin.at.client")

    // The block's last expression is its result: true after `install()` returns, false when
    // preparation fails or install throws `IOException`.
    val successfullyInstalled = withModalProgressContext(title, false, false, manager.project) {
      val pluginNode = MarketplaceRequests.getInstance().getLastCompatiblePluginUpdate(pluginId, null, null)
      val downloader = PluginDownloader.createDownloader(pluginNode as IdeaPluginDescriptor)

      if (downloader.prepareToInstall(EmptyProgressIndicator())) {
        try {
          downloader.install()
          true
        }
        catch (e: IOException) {
          Messages.showErrorDialog(
            PlatformFrontendSplitBundle.message("client.plugin.install.failed.message", pluginName),
            PlatformFrontendSplitBundle.message("client.plugin.install.failed.title")
          )
          false
        }
      }
      else false
    }
    // A failed or skipped install leaves the backend running as it is.
    if (successfullyInstalled) manager.requestBackendRestart(true)
  }
}
