// Stand-in for the host platform's extension beans: the plugin that declares a bean is handed to it,
// and a bean's required XML elements are marked.
package com.intellij.openapi.extensions

/** The descriptor of a plugin: the stand-in knows one kind of plugin descriptor. */
typealias PluginDescriptor = com.intellij.ide.plugins.PluginDescriptor

/** A bean that is told which plugin declared it. */
interface PluginAware {
  fun setPluginDescriptor(pluginDescriptor: PluginDescriptor)
}

/** Marks a bean's field that the XML must give. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class RequiredElement
