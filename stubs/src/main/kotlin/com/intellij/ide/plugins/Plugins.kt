// Stand-in for the host platform's plugin registry: the one plugin is the project's descriptor.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId

interface IdeaPluginDescriptor {
  val pluginId: PluginId

  /** The plugin's name; here the id stands for it. */
  val name: String? get() = pluginId.idString
}

open class PluginDescriptor(override val pluginId: PluginId) : IdeaPluginDescriptor

/** A plugin loaded from its descriptor. */
class IdeaPluginDescriptorImpl(pluginId: PluginId) : PluginDescriptor(pluginId)

object PluginManagerCore {
  @JvmField
  val CORE_ID = PluginId("com.intellij")

  private val registered = java.util.concurrent.ConcurrentHashMap(mapOf(CORE_ID.idString to PluginDescriptor(CORE_ID)))

  /** The loaded plugins. */
  @JvmStatic
  val plugins: Array<IdeaPluginDescriptor> get() = registered.values.toTypedArray()

  fun register(descriptor: PluginDescriptor) {
    registered[descriptor.pluginId.idString] = descriptor
  }

  @JvmStatic
  fun getPlugin(id: PluginId): PluginDescriptor? = registered[id.idString]

  @JvmStatic
  fun isPluginInstalled(id: PluginId): Boolean = registered.containsKey(id.idString)

  internal fun unregister(id: PluginId) {
    registered.remove(id.idString)
  }

  /** The program runs from its build, as an installed product does, not from a source checkout. */
  @JvmStatic
  fun isRunningFromSources(): Boolean = false

  internal val loaded: Collection<PluginDescriptor> get() = registered.values
}

object PluginManager {
  /** One class loader holds everything here, so any class belongs to the one loaded plugin. */
  @JvmStatic
  fun getPluginByClass(clazz: Class<*>): PluginDescriptor? = PluginManagerCore.loaded.firstOrNull { it.pluginId != PluginManagerCore.CORE_ID }
}
