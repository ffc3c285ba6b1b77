// Stand-in for the host's loading of a module descriptor: it registers the services, extensions,
// listeners, actions and registry keys that the descriptor declares.
package standin

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.ide.plugins.PluginId
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.actionSystem.ActionManagerImpl
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.util.registry.Registry
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object Descriptor {
  fun load(app: ApplicationImpl, resource: String = "META-INF/plugin.xml") {
    val stream = Descriptor::class.java.classLoader.getResourceAsStream(resource) ?: error("No $resource on the class path")
    val root = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    ExtensionsArea.clear()
    ActionManagerImpl.declaredActions.clear()
    PluginManagerCore.register(PluginDescriptor(PluginId(root.children("id").single().textContent.trim())))

    val preloaded = mutableListOf<Class<*>>()
    for (extensions in root.children("extensions")) {
      val namespace = extensions.getAttribute("defaultExtensionNs")
      for (extension in extensions.children()) {
        when (extension.tagName) {
          "applicationService" -> {
            val implementation = Class.forName(extension.getAttribute("serviceImplementation"))
            val serviceInterface = extension.getAttribute("serviceInterface").takeIf { it.isNotEmpty() }?.let { Class.forName(it) } ?: implementation
            app.registerService(serviceInterface, implementation)
            if (extension.getAttribute("preload") == "true") preloaded.add(serviceInterface)
          }
          "registryKey" -> Registry.declare(extension.getAttribute("key"), extension.getAttribute("defaultValue"))
          else -> {
            val implementation = extension.getAttribute("implementation")
            ExtensionsArea.registerExtension("$namespace.${extension.tagName}") { app.instantiate(Class.forName(implementation)) }
          }
        }
      }
    }
    for (listener in root.children("applicationListeners").flatMap { it.children("listener") }) {
      app.messageBus.registerListener(listener.getAttribute("topic")) { app.instantiate(Class.forName(listener.getAttribute("class"))) }
    }
    for (action in root.children("actions").flatMap { it.children("action") }) {
      ActionManagerImpl.declaredActions[action.getAttribute("id")] = action.getAttribute("class")
    }
    preloaded.forEach { app.getService(it) }
  }

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
}
