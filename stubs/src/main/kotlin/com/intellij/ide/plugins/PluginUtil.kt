// Stand-in for the host platform's lookup of the plugin an error comes from. Here one class loader
// loads every class, so no plugin is told apart by its classes.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId

class PluginUtil private constructor() {
  /**
   * Always null here; the platform finds the plugin from the classes in the throwable's stack
   * trace.
   */
  fun findPluginId(t: Throwable): PluginId? = null

  companion object {
    private val instance = PluginUtil()

    @JvmStatic
    fun getInstance(): PluginUtil = instance
  }
}
