/*
 * Removes one plugin from the backend, mirroring the install flow. It acts only when the backend
 * reports the plugin as installed, asks through the uninstall dialog and runs the uninstall under
 * a modal progress tied to the manager's service lifetime.
 */
package com.jetbrains.thinclient.pluginsSync

import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.rd.util.withModalProgressContext
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import kotlinx.coroutines.CoroutineScope

/**
 * Asks the user and uninstalls the plugin from the backend, then requests a backend restart.
 */
internal class ThinClientLanguagePluginsSyncManagerHandleRemoteDevPluginsListenerUninstallClosure1x1(
  private val manager: ThinClientLanguagePluginsSyncManager,
  private val pluginId: PluginId,
  private val pluginName: String?
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (!manager.isPluginAlreadyInstalledOnBackend(pluginId.idString)) return
    val dialogResult = manager.getUninstallDialog().show()
    if (!manager.dialogResultToBool(dialogResult)) return

    // pluginName is asserted non-null here, so a null name throws before any uninstall starts.
    val successfullyUninstalled = withModalProgressContext(PlatformFrontendSplitBundle.message("thin.client.sync.manager.uninstalling.plugin.ide.backend", pluginName!!), false, false, manager.project, manager.serviceLifetime) {
      manager.pluginSync.uninstallOnBackend.startSuspending(pluginId.idString)
    }
    if (successfullyUninstalled) {
      ThinClientLanguagePluginsSyncManager.alreadyCheckedPlugins += pluginId
    }
    // Unlike the install flow, a restart is requested after a confirmed uninstall even when it
    // reports failure.
    manager.requestBackendRestart(true)
  }
}
