// Stand-in for the host platform's plugin manager UI: whether one page manages the plugins of both
// sides (registry key "plugins.combined.manager.enabled").
package com.intellij.ide.plugins.newui

import com.intellij.openapi.util.registry.Registry

object UiPluginManager {
  val isCombinedPluginManagerEnabled: Boolean get() = Registry.`is`("plugins.combined.manager.enabled", false)
}
