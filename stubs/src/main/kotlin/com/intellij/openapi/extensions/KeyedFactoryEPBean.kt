// Stand-in for the host platform's keyed extension beans: a key and the class (or factory) of the extension.
package com.intellij.openapi.extensions

open class KeyedFactoryEPBean : PluginAware {
  @JvmField
  var key: String? = null

  lateinit var implementationClass: String

  @JvmField
  var factoryClass: String? = null

  private var descriptor: PluginDescriptor? = null

  /** The plugin that declared the bean. */
  val pluginDescriptor: PluginDescriptor get() = descriptor ?: error("No plugin set")

  override fun setPluginDescriptor(pluginDescriptor: PluginDescriptor) {
    descriptor = pluginDescriptor
  }
}
