/*
 * Uninstalls on the client a plugin the backend removed. Under modal progress launched on the
 * given lifetime, it looks up the local descriptor, prepares it for uninstall and sets the shared
 * flag. A backend restart is requested only when the flag reads true afterward.
 */
package com.jetbrains.thinclient.pluginsSync

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.rd.util.launchUnderModalProgress
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class ThinClientLanguagePluginsSyncManagerSubscribeToBackendUninstallEventsClosure1x1(
  private val lifetime: Lifetime,
  private val manager: ThinClientLanguagePluginsSyncManager,
  private val successfullyUninstalled: AtomicReference<Boolean?>,
  private val pluginId: PluginId,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val title = PlatformFrontendSplitBundle.message("thin.client.sync.manager.uninstalling.plugin.at.client")

    lifetime.launchUnderModalProgress(title, false, false, manager.project) {
      val pluginDescriptor = PluginManagerCore.getPlugin(pluginId)
      PluginInstaller.prepareToUninstall(pluginDescriptor as IdeaPluginDescriptorImpl)
      // Reached only if the preparation above did not throw, so the flag marks a completed
      // preparation.
      successfullyUninstalled.set(true)
    }
    // If the flag is still false or null, no restart is requested.
    if (successfullyUninstalled.get() == true) manager.requestBackendRestart(true)
  }
}
