/*
 * Answers, for a plugin id string, whether the client counts that plugin as newly installed.
 */
package com.jetbrains.thinclient.pluginsSync

import com.intellij.ide.plugins.InstalledPluginsState
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Answers whether the plugin was installed on the client and has not been checked yet.
 */
internal class ThinClientLanguagePluginsSyncManagerRegisterIsPluginInstalledOnClientHandlerClosure : suspend (Lifetime, String) -> Boolean {
  override suspend fun invoke(lifetime: Lifetime, id: String): Boolean {
    val pluginId = PluginId.getId(id)
    val wasInstalled = InstalledPluginsState.getInstance().wasInstalled(pluginId)
    // A plugin present on the client counts only until the install or uninstall flow adds it to
    // alreadyCheckedPlugins.
    val freshlyInstalled = PluginManagerCore.isPluginInstalled(pluginId) && !ThinClientLanguagePluginsSyncManager.alreadyCheckedPlugins.contains(pluginId)
    // A plugin that InstalledPluginsState reports as installed returns true even if it is already
    // in the checked set.
    return wasInstalled || freshlyInstalled
  }
}
