// Stand-in for the host platform's plugin downloader: prepares a plugin from the marketplace and
// installs it for the next restart.
package com.intellij.openapi.updateSettings.impl

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.openapi.progress.ProgressIndicator

class PluginDownloader private constructor(private val descriptor: IdeaPluginDescriptor) {
  private var prepared = false

  /** Nothing is fetched here: the node is ready to install at once. */
  fun prepareToInstall(indicator: ProgressIndicator): Boolean {
    prepared = true
    return true
  }

  fun install() {
    check(prepared) { "Not prepared: ${descriptor.pluginId.idString}" }
    PluginInstaller.install(descriptor)
  }

  companion object {
    @JvmStatic
    fun createDownloader(descriptor: IdeaPluginDescriptor): PluginDownloader = PluginDownloader(descriptor)
  }
}
