// Stand-in for the host's loading of a module descriptor: it registers the services, extensions,
// listeners, actions (with their texts) and registry keys that the descriptor declares.
package standin

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.extensions.PluginId
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.openapi.actionSystem.ActionManagerImpl
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.editor.actionSystem.EditorActionHandlerBeans
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.util.registry.Registry
import org.w3c.dom.Element
import java.util.Locale
import java.util.ResourceBundle
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reads the descriptor from the class path, empties every registry it fills, then declares
 * extension points, services, extensions, listeners, actions and groups, and finally fetches the
 * preloaded application services. Unlike the platform's loader, it reads only this one descriptor
 * and follows no xi:include or depends elements.
 */
object Descriptor {
  fun load(app: ApplicationImpl, resource: String = "META-INF/plugin.xml") {
    val stream = Descriptor::class.java.classLoader.getResourceAsStream(resource) ?: error("No $resource on the class path")
    val root = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    ExtensionsArea.clear()
    ActionManagerImpl.declaredActions.clear()
    ActionManagerImpl.declaredGroups.clear()
    ActionManagerImpl.declaredTexts.clear()
    EditorActionHandlerBeans.declared.clear()
    ClientAppSessionImpl.clientServices.clear()
    com.intellij.openapi.client.ClientProjectSessionImpl.clientServices.clear()
    com.intellij.openapi.project.impl.ProjectImpl.declaredServices.clear()
    val plugin = com.intellij.ide.plugins.IdeaPluginDescriptorImpl(PluginId(root.children("id").single().textContent.trim()))
    PluginManagerCore.register(plugin)

    for (point in root.children("extensionPoints").flatMap { it.children("extensionPoint") }) {
      if (point.hasAttribute("beanClass")) ExtensionsArea.declareBeanPoint(point.getAttribute("qualifiedName"), point.getAttribute("beanClass"))
      else ExtensionsArea.declarePoint(point.getAttribute("qualifiedName"), point.getAttribute("interface"))
    }
    val preloaded = mutableListOf<Class<*>>()
    for (extensions in root.children("extensions")) {
      val namespace = extensions.getAttribute("defaultExtensionNs")
      for (extension in extensions.children()) {
        when (extension.tagName) {
          "applicationService" -> {
            val implementation = Class.forName(extension.getAttribute("serviceImplementation"))
            val serviceInterface = extension.getAttribute("serviceInterface").takeIf { it.isNotEmpty() }?.let { Class.forName(it) } ?: implementation
            if (extension.getAttribute("client").isNotEmpty()) ClientAppSessionImpl.clientServices[serviceInterface] = implementation
            else app.registerService(serviceInterface, implementation)
            // Only the value "true" preloads here, whereas the platform also accepts other preload
            // modes such as "await".
            if (extension.getAttribute("preload") == "true") preloaded.add(serviceInterface)
          }
          "projectService" -> {
            val implementation = Class.forName(extension.getAttribute("serviceImplementation"))
            val serviceInterface = extension.getAttribute("serviceInterface").takeIf { it.isNotEmpty() }?.let { Class.forName(it) } ?: implementation
            if (extension.getAttribute("client").isNotEmpty()) com.intellij.openapi.client.ClientProjectSessionImpl.clientServices[serviceInterface] = implementation
            else com.intellij.openapi.project.impl.ProjectImpl.declaredServices[serviceInterface] = implementation
            if (extension.getAttribute("preload") == "true") com.intellij.openapi.project.impl.ProjectImpl.preloadedServices.add(serviceInterface)
          }
          "registryKey" -> Registry.declare(extension.getAttribute("key"), extension.getAttribute("defaultValue"))
          // A handler of order "first" is the innermost: the others wrap it.
          "editorActionHandler" -> EditorActionHandlerBeans.declared.add(if (extension.getAttribute("order") == "first") 0 else EditorActionHandlerBeans.declared.size,
                                                                         extension.getAttribute("action") to extension.getAttribute("implementationClass"))
          "notificationGroup" -> NotificationGroup(extension.getAttribute("id"), NotificationDisplayType.valueOf(extension.getAttribute("displayType")), true)
          else -> ExtensionsArea.beanClass("$namespace.${extension.tagName}")?.let { beanClass ->
            // A bean takes the element's attributes into its fields of the same names, and its plugin.
            ExtensionsArea.registerExtension("$namespace.${extension.tagName}") { bean(beanClass, extension, plugin) }
          } ?: run {
            // Keyed extensions name their class "implementationClass" and their key "key", "language",
            // "forClass" or "handlerId"; settings pages name theirs "instance".
            val implementation = listOf("implementation", "implementationClass", "instance").map(extension::getAttribute).first { it.isNotEmpty() }
            val key = listOf("key", "language", "forClass", "handlerId").map(extension::getAttribute).firstOrNull { it.isNotEmpty() }
            ExtensionsArea.registerExtension("$namespace.${extension.tagName}", key) { app.instantiate(Class.forName(implementation)) }
            ExtensionsArea.registerClass("$namespace.${extension.tagName}", implementation)
          }
        }
      }
    }
    for (listener in root.children("applicationListeners").flatMap { it.children("listener") }) {
      app.messageBus.registerListener(listener.getAttribute("topic")) { app.instantiate(Class.forName(listener.getAttribute("class"))) }
    }
    com.intellij.openapi.project.impl.ProjectImpl.declaredListeners.clear()
    for (listener in root.children("projectListeners").flatMap { it.children("listener") }) {
      com.intellij.openapi.project.impl.ProjectImpl.declaredListeners.add(listener.getAttribute("topic") to listener.getAttribute("class"))
    }
    val bundle = root.children("resource-bundle").singleOrNull()?.let { ResourceBundle.getBundle(it.textContent.trim(), Locale.ROOT, Descriptor::class.java.classLoader) }
    // An action's text is its "text" attribute, else "action.<id>.text" of the descriptor's bundle.
    fun declare(action: Element) = action.getAttribute("id").also { id ->
      ActionManagerImpl.declaredActions[id] = action.getAttribute("class")
      (action.getAttribute("text").ifEmpty { null } ?: bundle?.takeIf { it.containsKey("action.$id.text") }?.getString("action.$id.text"))
        ?.let { ActionManagerImpl.declaredTexts[id] = it }
    }
    for (action in root.children("actions").flatMap { it.children("action") + it.children("group").filter { group -> group.hasAttribute("class") } }) {
      declare(action)
    }
    // A group holds the actions declared in it and those it refers to.
    for (group in root.children("actions").flatMap { it.children("group") }) {
      val children = group.children().mapNotNull { child ->
        when (child.tagName) {
          "action" -> declare(child)
          "reference" -> child.getAttribute("ref")
          else -> null
        }
      }
      ActionManagerImpl.declaredGroups[group.getAttribute("id")] = children
    }
    preloaded.forEach { app.getService(it) }
  }

  private fun bean(beanClass: Class<*>, element: Element, plugin: PluginDescriptor): Any {
    val bean = beanClass.getDeclaredConstructor().newInstance()
    for (index in 0 until element.attributes.length) {
      val attribute = element.attributes.item(index)
      // Each field gets the attribute's text unchanged, matched by the field's own name. The
      // platform instead maps attributes through their @Attribute annotations and converts the
      // text to the field's type.
      generateSequence<Class<*>>(beanClass) { it.superclass }.firstNotNullOfOrNull { type -> type.declaredFields.firstOrNull { it.name == attribute.nodeName } }
        ?.apply { isAccessible = true }?.set(bean, attribute.nodeValue)
    }
    (bean as? com.intellij.openapi.extensions.PluginAware)?.setPluginDescriptor(plugin)
    return bean
  }

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
}
