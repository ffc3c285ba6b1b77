// Stand-in for the host platform's plugin installation: installing or uninstalling a plugin takes
// effect at the next restart; until then the installed state remembers it and the state listeners
// are told.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import java.util.concurrent.CopyOnWriteArrayList

interface PluginStateListener {
  fun install(descriptor: IdeaPluginDescriptor)
  fun uninstall(descriptor: IdeaPluginDescriptor)
}

object PluginStateManager {
  private val listeners = CopyOnWriteArrayList<PluginStateListener>()

  @JvmStatic
  fun addStateListener(listener: PluginStateListener) {
    listeners.add(listener)
  }

  @JvmStatic
  fun removeStateListener(listener: PluginStateListener) {
    listeners.remove(listener)
  }

  internal fun fireInstall(descriptor: IdeaPluginDescriptor) = listeners.forEach { it.install(descriptor) }

  internal fun fireUninstall(descriptor: IdeaPluginDescriptor) = listeners.forEach { it.uninstall(descriptor) }
}

/** The plugins installed or uninstalled in this run, waiting for the restart. */
class InstalledPluginsState {
  private val installed = java.util.concurrent.ConcurrentHashMap.newKeySet<PluginId>()
  private val uninstalled = java.util.concurrent.ConcurrentHashMap.newKeySet<PluginId>()

  fun wasInstalled(id: PluginId): Boolean = id in installed

  fun wasUninstalled(id: PluginId): Boolean = id in uninstalled

  internal fun onInstalled(id: PluginId) {
    installed.add(id)
    uninstalled.remove(id)
  }

  internal fun onUninstalled(id: PluginId) {
    uninstalled.add(id)
    installed.remove(id)
  }

  companion object {
    private val instance = InstalledPluginsState()

    @JvmStatic
    fun getInstance(): InstalledPluginsState = instance
  }
}

object PluginInstaller {
  /** Marks the plugin to be removed at the restart; answers whether it was installed. */
  @JvmStatic
  fun prepareToUninstall(descriptor: IdeaPluginDescriptorImpl): Boolean {
    if (!PluginManagerCore.isPluginInstalled(descriptor.pluginId)) return false
    InstalledPluginsState.getInstance().onUninstalled(descriptor.pluginId)
    PluginStateManager.fireUninstall(descriptor)
    return true
  }

  internal fun install(descriptor: IdeaPluginDescriptor) {
    InstalledPluginsState.getInstance().onInstalled(descriptor.pluginId)
    PluginStateManager.fireInstall(descriptor)
  }
}
