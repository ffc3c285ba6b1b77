// Stand-in for the host platform's plugin marketplace: it offers a node for a plugin id; no
// repository is reached here.
package com.intellij.ide.plugins.marketplace

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.BuildNumber

/** A plugin as the marketplace lists it. */
class PluginNode(override val pluginId: PluginId) : IdeaPluginDescriptor

class MarketplaceRequests {
  /** The plugin's latest update for this build: the node of that id. */
  fun getLastCompatiblePluginUpdate(id: PluginId, buildNumber: BuildNumber?, indicator: ProgressIndicator?): PluginNode? = PluginNode(id)

  companion object {
    private val instance = MarketplaceRequests()

    @JvmStatic
    fun getInstance(): MarketplaceRequests = instance
  }
}
