/*
 * Installs one plugin on the backend. It returns early if the backend already has the plugin, then
 * asks through the manager's install dialog and runs the install under a modal progress bound to
 * the manager's service lifetime. On success it records the plugin and requests a backend restart.
 */
package com.jetbrains.thinclient.pluginsSync

import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.rd.util.withModalProgressContext
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import kotlinx.coroutines.CoroutineScope

/**
 * Asks the user and installs the plugin on the backend, restarting it on success.
 */
internal class ThinClientLanguagePluginsSyncManagerHandleRemoteDevPluginsListenerInstallClosure1x1(
  private val manager: ThinClientLanguagePluginsSyncManager,
  private val pluginId: PluginId
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Returning here keeps the dialog from appearing for a plugin the backend already has.
    if (manager.isPluginAlreadyInstalledOnBackend(pluginId.idString)) return
    val dialogResult = manager.getInstallDialog().show()
    if (!manager.dialogResultToBool(dialogResult)) return

    val successfullyInstalled = withModalProgressContext(PlatformFrontendSplitBundle.message("thin.client.sync.manager.downloading.plugin.at.backend.progress"), false, false, manager.project, manager.serviceLifetime) {
      manager.pluginSync.installOnBackend.startSuspending(pluginId.idString)
    }
    if (successfullyInstalled) {
      // Adding the plugin to the shared checked set makes the client-side installed check stop
      // counting it as freshly installed.
      ThinClientLanguagePluginsSyncManager.alreadyCheckedPlugins += pluginId
      manager.requestBackendRestart(true)
    }
  }
}
