// Stand-in for the host platform's plugin registry: the one plugin is the project's descriptor.
package com.intellij.ide.plugins

class PluginId(val idString: String)

class PluginDescriptor(val pluginId: PluginId)

object PluginManagerCore {
  @JvmField
  val CORE_ID = PluginId("com.intellij")

  private val plugins = mutableMapOf(CORE_ID.idString to PluginDescriptor(CORE_ID))

  fun register(descriptor: PluginDescriptor) {
    plugins[descriptor.pluginId.idString] = descriptor
  }

  @JvmStatic
  fun getPlugin(id: PluginId): PluginDescriptor? = plugins[id.idString]

  internal val loaded: Collection<PluginDescriptor> get() = plugins.values
}

object PluginManager {
  /** One class loader holds everything here, so any class belongs to the one loaded plugin. */
  @JvmStatic
  fun getPluginByClass(clazz: Class<*>): PluginDescriptor? = PluginManagerCore.loaded.firstOrNull { it.pluginId != PluginManagerCore.CORE_ID }
}
